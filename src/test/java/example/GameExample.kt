/*
 * A Robolectric run of the full login flow against a local gateway stub. The gateway.url property
 * redirects HttpClient, and SdkManager gets a listener that prints. LoginActivity is started from
 * a bare FragmentActivity, and its visible page is filled in and submitted. The test then waits
 * until the login activity finishes.
 */
package example

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SdkManager
import com.torrora.android.sdk.login.activity.LoginActivity
import gateway.GatewayStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.await

/**
 * The game's part, run by README's start command: set the SDK up, open the login page, print it,
 * sign a registered player in and print what the login listener gets. Asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class GameExample {
    @Test
    fun run() {
        val gateway = GatewayStub()
        // Set before any request, since HttpClient reads the property on every call.
        System.setProperty("gateway.url", gateway.url)
        gateway.addAccount("player@example.com", "secret1")

        val game = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        SdkManager.getInstance().init(game) { println("login result: state ${it.stateCode}, uid ${it.uid}") }
        LoginActivity.start(game)
        // Robolectric does not launch started activities, so the intent recorded by the shadow is
        // built here by hand.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()

        // single fails unless exactly one fragment is visible.
        val page = login.supportFragmentManager.fragments.single { !it.isHidden }
        val view = page.requireView()
        println("page: ${page.javaClass.simpleName} \"${view.findViewById<TextView>(R.id.title_noctua).text}\"")
        val email = view.findViewById<EditText>(R.id.et_email)
        val password = view.findViewById<EditText>(R.id.et_password)
        println("fields: ${email.hint}, ${password.hint}")

        email.setText("player@example.com")
        password.setText("secret1")
        view.findViewById<Button>(R.id.btn_login).performClick()
        // The request runs on its own thread and answers through the main looper, so the test
        // waits rather than checking at once.
        await { login.isFinishing }
        gateway.stop()
    }
}
