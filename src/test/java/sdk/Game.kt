/*
 * Test harness shared by every test class. A Game owns a fresh GatewayStub, a host
 * FragmentActivity and the SDK, initialised with a listener that collects each login result. The
 * server must exist before the SDK starts, because its url goes into the system property the SDK
 * is pointed at. opened() builds and remembers the activities the SDK asks to start, so stop() can
 * close them along with the server. The top-level helpers drive pages: page() finds the shown
 * fragment, fill and submit type and click, and await pumps the main looper until replies from the
 * server thread have arrived.
 */
package sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkManager
import com.torrora.android.sdk.login.activity.LoginActivity
import com.torrora.android.sdk.model.QGUserHolder
import config.AppConfig
import gateway.GatewayStub
import login.BindTipsFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The game's side of a test: its activity, the SDK set up with a login listener, the account
 * stand-in, and the SDK's activities opened as the game's startActivity would open them.
 */
class Game {
    /**
     * Built first, so the system property holds this server's url before init below calls the SDK.
     */
    val gateway = GatewayStub().also { System.setProperty("gateway.url", it.url) }
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Every result the SDK hands to the login listener, in arrival order; tests read stateCode and
     * uid from it.
     */
    val results = mutableListOf<QGUserHolder>()
    /**
     * The controllers of opened activities, kept so stop() can close them and tests can recreate
     * the last one.
     */
    val controllers = mutableListOf<ActivityController<*>>()

    init {
        // AppConfig is a singleton that outlives each test, so any user and token left by an
        // earlier test are cleared before the SDK starts.
        AppConfig.getInstance().user = null
        AppConfig.getInstance().token = null
        SdkManager.getInstance().init(activity) { results.add(it) }
    }

    /** The activity that the last start call asked for, created and resumed. */
    fun <T : Activity> opened(type: Class<T>, from: Activity = activity): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).also { controllers.add(it) }.setup().get()

    fun openLogin(): LoginActivity {
        // Under Robolectric, start only records the intent; opened() then builds the activity from
        // it.
        LoginActivity.start(activity)
        return opened(LoginActivity::class.java)
    }

    /** Signs in as a guest from the login page, which then shows the bind tips. */
    fun signInAsGuest(): LoginActivity {
        val login = openLogin()
        login.page().submit(R.id.btn_guest_login)
        // The guest reply arrives from another thread, so the switch to the bind tips is waited
        // for.
        await { login.page() is BindTipsFragment }
        return login
    }

    /** Registers a player and signs them in from the login page; returns the uid. */
    fun signIn(email: String = "player@example.com", password: String = "secret1"): String {
        // The account must exist on the gateway before the login page sends the credentials.
        val uid = gateway.addAccount(email, password)
        val login = openLogin()
        login.page().submit(R.id.btn_login, R.id.et_email to email, R.id.et_password to password)
        // A finishing login activity marks a successful sign-in.
        await { login.isFinishing }
        return uid
    }

    /** Destroys what was opened, so no activity stays registered with the EventBus. */
    fun stop() {
        // close runs the remaining lifecycle steps, through to destroy, for each opened activity.
        controllers.forEach { it.close() }
        gateway.stop()
    }
}

/** Runs the main looper until the condition holds, for replies that come from other threads. */
fun await(condition: () -> Boolean) {
    // The wait lasts ten seconds in all; after that, check throws IllegalStateException with the
    // message "timed out".
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the tasks posted to the main looper, where replies from worker threads land; the
        // short sleep gives those threads time to post.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The page that the activity shows: the one fragment not hidden. */
fun FragmentActivity.page(): Fragment = supportFragmentManager.fragments.single { !it.isHidden }

fun Fragment.find(id: Int): View = requireView().findViewById(id)

/** Types each text into the page's field of that id. */
fun Fragment.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> (find(id) as android.widget.TextView).text = text }

/** Fills the page's fields, then clicks the button. */
fun Fragment.submit(button: Int, vararg fields: Pair<Int, String>) {
    // The fields are filled before the click, so their watchers have already run when the button
    // reads them.
    fill(*fields)
    find(button).performClick()
    // Runs the work the click posted to the main looper before the test looks. Replies from the
    // server can still arrive later, so they need await.
    shadowOf(Looper.getMainLooper()).idle()
}

/** What the code wrote to the Android log under the tag, a line each. */
fun log(tag: String): String = ShadowLog.getLogsForTag(tag).joinToString("\n") { it.msg }
