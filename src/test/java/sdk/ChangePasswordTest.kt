/*
 * Robolectric tests of the change-password page, each run against a fresh Game whose gateway
 * starts with no accounts. open() signs a player in first, so the page has a signed-in user to
 * send, and only then adds the page to the host activity. The tests fill fields and click through
 * the Fragment helpers from Game.kt, and use await wherever the answer comes back from the server
 * thread. stop() runs after each test and closes the opened activities and the server.
 */
package sdk

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import account.ui.ChangePasswordFragment
import app.event.UserCenterEvent
import com.torrora.android.sdk.R
import com.torrora.android.sdk.login.activity.LoginActivity
import config.AppConfig
import event.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own Game, and with
     * it its own server and a cleared user and token.
     */
    private val game = Game()
    /**
     * Created before anyone signs in, but it joins the activity's fragment manager only inside
     * open().
     */
    private val page = ChangePasswordFragment.newInstance()

    @After
    fun stop() = game.stop()

    /** Signs a player in, then adds the page to the game's activity. */
    private fun open(): ChangePasswordFragment {
        game.signIn()
        // commitNow runs the transaction at once, so the page's view exists when the test calls
        // find on it right after.
        game.activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return page
    }

    private fun text(id: Int) = (page.find(id) as EditText).text.toString()

    @Test
    fun changedPasswordSignsOutAndSignsInAgain() {
        open().submit(R.id.btn_submit, R.id.et_password_old to "secret1", R.id.et_password_new to "secret2")
        // A successful change must sign the user out and start the login page, which opened() then
        // builds from the activity's last start request.
        await { AppConfig.getInstance().user == null }
        val login = game.opened(LoginActivity::class.java)
        // The old password must now be refused with a shown error. The second attempt fills only
        // the password, so the email typed here must stay in its field.
        login.page().submit(R.id.btn_login, R.id.et_email to "player@example.com", R.id.et_password to "secret1")
        await { login.page().find(R.id.tv_error).isShown }
        login.page().submit(R.id.btn_login, R.id.et_password to "secret2")
        await { login.isFinishing }
        // A stateCode of 1 is what the other tests also expect after a successful sign-in.
        assertEquals(1, game.results.last().stateCode)
    }

    @Test
    fun wrongOldPasswordShowsServerMessageUntilEdited() {
        open().submit(R.id.btn_submit, R.id.et_password_old to "wrong12", R.id.et_password_new to "secret2")
        await { page.find(R.id.ll_error).isShown }
        assertEquals("Wrong old password", (page.find(R.id.tv_error) as android.widget.TextView).text.toString())
        // The error text is the gateway's own message, and by the time it shows, the latest dialog
        // must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        page.fill(R.id.et_password_new to "secret3")
        // Editing any field must hide the error again; here the edit is to the new password.
        assertFalse(page.find(R.id.ll_error).isShown)
    }

    @Test
    fun submitIsEnabledOnlyWhileBothPasswordsAreValid() {
        val submit = open().find(R.id.btn_submit)
        // Each row gives the old password, the new one and the expected button state. Five
        // characters is refused, twenty is accepted and twenty-one is refused, so the rows pin the
        // accepted length at 6 through 20.
        for ((old, new, enabled) in listOf(Triple("12345", "123456", false), Triple("123456", "1".repeat(20), true), Triple("123456", "1".repeat(21), false))) {
            page.fill(R.id.et_password_old to old, R.id.et_password_new to new)
            assertEquals(enabled, submit.isEnabled)
        }
    }

    @Test
    fun cjkIsRemovedAndClearEmptiesTheField() {
        // Setting the text runs the field's filters and watchers, which must drop the two CJK
        // characters and keep the rest in order.
        open().fill(R.id.et_password_old to "a中文b")
        assertEquals("ab", text(R.id.et_password_old))
        assertTrue(page.find(R.id.iv_password_old_clear).isShown)
        page.submit(R.id.iv_password_old_clear)
        assertEquals("", text(R.id.et_password_old))
        assertEquals(View.GONE, page.find(R.id.iv_password_old_clear).visibility)
    }

    @Test
    fun eyeShowsAndHidesThePassword() {
        // Fills the field and clicks the eye once: one click shows plain text, and the second
        // click below masks it again.
        open().submit(R.id.iv_password_new_eye, R.id.et_password_new to "secret2")
        val input = page.find(R.id.et_password_new) as EditText
        val eye = page.find(R.id.iv_password_new_eye) as ImageView
        // An identity check works here because both transformation methods are shared instances
        // returned by getInstance.
        assertTrue(input.transformationMethod === HideReturnsTransformationMethod.getInstance())
        // createdFromResId, from Robolectric's drawable shadow, tells which resource the icon was
        // loaded from.
        assertEquals(R.drawable.hw_eye_open, shadowOf(eye.drawable).createdFromResId)
        page.submit(R.id.iv_password_new_eye)
        assertTrue(input.transformationMethod === PasswordTransformationMethod.getInstance())
        assertEquals(R.drawable.hw_eye_close, shadowOf(eye.drawable).createdFromResId)
    }

    /**
     * Records every UserCenterEvent that the EventBus delivers while it is registered.
     */
    class Collector {
        val events = mutableListOf<UserCenterEvent>()

        @Subscribe
        fun on(event: UserCenterEvent) {
            events.add(event)
        }
    }

    @Test
    fun exitBackAndBackKeyTellTheGame() {
        val collector = Collector()
        // Registered before the page opens and unregistered before the assertion, so only the
        // three actions below are counted.
        EventBus.getInstance().register(collector)
        open().submit(R.id.ib_exit)
        page.submit(R.id.ib_back)
        // The system back press goes through the activity's dispatcher and must post the same
        // event as the two buttons.
        game.activity.onBackPressedDispatcher.onBackPressed()
        EventBus.getInstance().unregister(collector)
        // Each of the three actions must post exactly one event with code 10, and nothing else may
        // arrive.
        assertEquals(List(3) { UserCenterEvent(10) }, collector.events)
    }
}
