/*
 * Robolectric tests of LoginActivity's first page: email sign-in, the guest path, recreation,
 * cancelling, the held token, the prefilled email and branding. Each test opens the page through
 * the Game, whose listener collects the results. A stateCode of 1 is expected after a successful
 * or skipped sign-in, and 2 when the player exits without signing in.
 */
package sdk

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.login.activity.LoginActivity
import config.AppConfig
import login.BindTipsFragment
import login.GuestBindFragment2
import login.LoginIndexFragment
import model.UserInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.UserSession

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val game = Game()

    @After
    fun stop() = game.stop()

    private fun open() = game.openLogin()

    /**
     * Fills both fields and clicks login; the caller waits for the reply.
     */
    private fun LoginActivity.signIn(email: String, password: String) =
        page().submit(R.id.btn_login, R.id.et_email to email, R.id.et_password to password)

    private fun text(login: LoginActivity, id: Int) = (login.page().find(id) as TextView).text.toString()

    @Test
    fun startOpensLoginIndexPage() {
        val login = open()
        assertTrue(login.page() is LoginIndexFragment)
        // With no metadata hiding branding, the title carries the brand word in front of Login.
        assertEquals("Examplebrand Login", text(login, R.id.title_noctua))
        assertTrue(login.page().find(R.id.et_email).isShown && login.page().find(R.id.et_password).isShown)
        assertFalse(login.isFinishing)
    }

    @Test
    fun emailSignInReportsSuccessAndKeepsTheUser() {
        val uid = game.gateway.addAccount("player@example.com", "secret1")
        val login = open()
        login.signIn("player@example.com", "secret1")
        await { login.isFinishing }
        // There must be exactly one result, a success carrying the gateway's uid, and the email
        // must also be kept in UserSession.
        assertEquals(1, game.results.single().stateCode)
        assertEquals(uid, game.results.single().uid)
        assertEquals("player@example.com", UserSession.getInstance().userInfo.getEmail())
    }

    @Test
    fun wrongPasswordShowsLoginErrorAndStays() {
        game.gateway.addAccount("player@example.com", "secret1")
        val login = open()
        login.signIn("player@example.com", "wrong12")
        await { login.page().find(R.id.tv_error).isShown }
        // The page shows its own login-error string rather than the gateway's message, reports
        // nothing to the game and stays open.
        assertEquals(login.getString(R.string.qg_login_error), text(login, R.id.tv_error))
        assertTrue(game.results.isEmpty())
        assertFalse(login.isFinishing)
    }

    private fun guestSignIn(): LoginActivity {
        val login = game.signInAsGuest()
        // The gateway creates guests with no email, and the stored user info must report such a
        // user as a guest.
        assertTrue(AppConfig.getInstance().userInfo.isGuest)
        return login
    }

    @Test
    fun guestBindNowOpensGuestPage() {
        val login = guestSignIn()
        login.page().submit(R.id.btn_bind)
        assertTrue(login.page() is GuestBindFragment2)
        assertFalse(login.isFinishing)
    }

    @Test
    fun recreatedActivityKeepsItsPageAndSwitchesOn() {
        guestSignIn()
        // recreate rebuilds the activity as on a configuration change; the bind tips must still be
        // the page shown, and their bind button must still work.
        val login = game.controllers.last().recreate().get() as LoginActivity
        assertTrue(login.page() is BindTipsFragment)
        login.page().submit(R.id.btn_bind)
        assertTrue(login.page() is GuestBindFragment2)
    }

    @Test
    fun guestSkipReportsSuccess() {
        val login = guestSignIn()
        login.page().submit(R.id.btn_skip)
        assertTrue(login.isFinishing)
        assertEquals(1, game.results.single().stateCode)
    }

    @Test
    fun exitReportsCancelWhenNobodySignedIn() {
        val login = open()
        login.page().submit(R.id.ib_exit)
        assertTrue(login.isFinishing)
        // No user was signed in, so exit must report code 2 rather than success.
        assertEquals(2, game.results.single().stateCode)
    }

    @Test
    fun tokenIsFetchedOnlyWhenNoneHeld() {
        open()
        // The first open fetches a token in the background.
        await { AppConfig.getInstance().token != null }
        val token = AppConfig.getInstance().token
        val again = open()
        // A second open while a token is held must not replace it. The gateway hands out a new
        // random token on every request, so a refetch would change the value; waiting for the
        // failed sign-in gives any refetch time to finish.
        again.signIn("nobody@example.com", "secret1")
        await { again.page().find(R.id.tv_error).isShown }
        assertEquals(token, AppConfig.getInstance().token)
    }

    @Test
    fun emailIsPrefilledOnlyWhenValid() {
        // The session's last email fills the field only when it looks like an email address; the
        // second user's text does not, so the field stays empty.
        UserSession.getInstance().setUserInfo(UserInfo("1", "last@example.com", false))
        assertEquals("last@example.com", text(open(), R.id.et_email))
        UserSession.getInstance().setUserInfo(UserInfo("2", "not an email", false))
        assertEquals("", text(open(), R.id.et_email))
    }

    @Test
    fun brandingHideStripsBrandWordAndLogo() {
        // isBrandingHide set to 1 removes the brand word from the title and the prompt and hides
        // the logo; 0 brings both back.
        game.activity.applicationInfo.metaData = Bundle().apply { putInt("isBrandingHide", 1) }
        val hidden = open()
        assertEquals("Login", text(hidden, R.id.title_noctua))
        assertEquals("No account yet?", text(hidden, R.id.dont_have_account_text))
        assertEquals(View.GONE, hidden.page().find(R.id.noctua_logo).visibility)
        // The metaData is replaced, not edited, before the second page is opened.
        game.activity.applicationInfo.metaData = Bundle().apply { putInt("isBrandingHide", 0) }
        val shown = open()
        assertEquals("No Examplebrand account yet?", text(shown, R.id.dont_have_account_text))
        assertEquals(View.VISIBLE, shown.page().find(R.id.noctua_logo).visibility)
    }
}
