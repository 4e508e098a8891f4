/*
 * Robolectric tests of the guest flows, on the login page and on the after-pay bind tips.
 * guestPage signs in as a guest, clicks bind and checks that the bind page is shown. From there
 * the tests bind to an existing email, verify and register a new one, reset a password, switch
 * accounts or follow the brand link. Steps that the gateway answers are waited for with await or
 * awaitError; checks made on the device are asserted right after the click.
 */
package sdk

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torrora.android.sdk.R
import com.torrora.android.sdk.login.activity.AfterPayGuestBindTipsActivity
import com.torrora.android.sdk.login.activity.LoginActivity
import app.event.LoginEvent
import config.AppConfig
import event.EventBus
import login.BindTipsFragment
import login.GuestAccountFragment
import login.GuestBindFragment2
import login.GuestBindSuccessFragment
import login.LoginIndexFragment
import login.RegisterFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuestTest {
    private val game = Game()

    @After
    fun stop() = game.stop()

    private fun guestPage(): LoginActivity {
        val login = game.signInAsGuest()
        login.page().submit(R.id.btn_bind)
        // The switch to the bind page must happen within the click, with no server reply to wait
        // for.
        assertTrue(login.page() is GuestBindFragment2)
        return login
    }

    private fun Fragment.text(id: Int) = (find(id) as TextView).text.toString()

    /**
     * Waits until tv_error is shown and holds exactly this text, because the view can already be
     * showing an earlier message.
     */
    private fun Fragment.awaitError(text: String) = await { find(R.id.tv_error).isShown && text(R.id.tv_error) == text }

    @Test
    fun bindingGuestToKnownEmailSignsIntoThatAccount() {
        // The account exists before the guest signs in, so the bind call finds it by email.
        val uid = game.gateway.addAccount("player@example.com", "secret1")
        val login = guestPage()
        login.page().submit(R.id.btn_login, R.id.et_email to "player@example.com", R.id.et_password to "secret1")
        await { login.isFinishing }
        // Binding must give the game exactly one result, carrying the existing account's uid, and
        // the stored user must no longer be a guest.
        assertEquals(uid, game.results.single().uid)
        assertEquals(false, AppConfig.getInstance().userInfo.isGuest)
    }

    @Test
    fun bindingRefusesInvalidEmailAndWrongPassword() {
        game.gateway.addAccount("player@example.com", "secret1")
        val page = guestPage().page()
        page.submit(R.id.btn_login, R.id.et_email to "player@", R.id.et_password to "secret1")
        // An email without a domain is refused on the device with the local string. No request
        // reaches the gateway, which would have mailed a code to an unknown address.
        assertEquals(page.getString(R.string.qg_email_invalid), page.text(R.id.tv_error))
        assertNull(game.gateway.mail("player@"))
        page.submit(R.id.btn_login, R.id.et_email to "player@example.com", R.id.et_password to "wrong12")
        // A wrong password is refused by the gateway, and its message for a failed sign-in is what
        // shows.
        page.awaitError("Wrong email or password")
        assertTrue(game.results.isEmpty())
    }

    @Test
    fun unknownEmailIsVerifiedThenRegisteredKeepingGuestUid() {
        val login = guestPage()
        // Read before the steps below, as the uid that the new account must keep.
        val guestUid = AppConfig.getInstance().user.uid
        // Only the email is filled. The gateway finds it unregistered and keeps a six-digit code
        // as that address's mail, and the page then switches to GuestAccountFragment.
        login.page().submit(R.id.btn_login, R.id.et_email to "new@example.com")
        await { login.page() is GuestAccountFragment }
        // A wrong code is tried first; the correct one is then read from the gateway's mail for
        // that address.
        login.page().submit(R.id.btn_verify, R.id.et_code to "wrong")
        login.page().awaitError("Wrong verification code")
        login.page().submit(R.id.btn_verify, R.id.et_code to game.gateway.mail("new@example.com")!!)
        await { login.page() is RegisterFragment }
        // The register page must carry the verified email over.
        assertEquals("new@example.com", login.page().text(R.id.et_email))
        login.page().submit(R.id.btn_login, R.id.et_password to "secret1")
        await { login.isFinishing }
        // The gateway's register call reuses the guest account when given its uid, so the game
        // receives the guest's uid with the new email.
        assertEquals(guestUid, game.results.single().uid)
        assertEquals("new@example.com", AppConfig.getInstance().user.getEmail())
    }

    @Test
    fun registerFromLoginPageSignsIn() {
        val login = game.openLogin()
        login.page().submit(R.id.btn_register)
        // On the register page the submit button also has the id btn_login.
        login.page().submit(R.id.btn_login, R.id.et_email to "new@example.com", R.id.et_password to "secret1")
        await { login.isFinishing }
        assertEquals(1, game.results.single().stateCode)
    }

    @Test
    fun registerRefusesShortPasswordAndTakenEmail() {
        game.gateway.addAccount("player@example.com", "secret1")
        val login = game.openLogin()
        login.page().submit(R.id.btn_register)
        val page = login.page()
        // A five-character password is refused on the device with the invalid-password string,
        // before any request is made.
        page.submit(R.id.btn_login, R.id.et_email to "new@example.com", R.id.et_password to "12345")
        assertEquals(page.getString(R.string.qg_password_invalid), page.text(R.id.tv_error))
        page.submit(R.id.btn_login, R.id.et_email to "player@example.com", R.id.et_password to "secret1")
        // A taken email passes the device's checks and is refused by the gateway.
        page.awaitError("This email is already registered")
        assertTrue(game.results.isEmpty())
    }

    @Test
    fun forgotPasswordMailsKnownEmailOnly() {
        game.gateway.addAccount("player@example.com", "secret1")
        val login = game.openLogin()
        login.page().submit(R.id.btn_forgot_password)
        // The forgot-password page is a GuestBindSuccessFragment; the cast fails the test if
        // another page is shown.
        val page = login.page() as GuestBindSuccessFragment
        page.submit(R.id.btn_login, R.id.et_email to "player@example.com")
        page.awaitError(page.getString(R.string.qg_reset_sent))
        // The gateway keeps the reset link as this address's mail, and the link points back at the
        // gateway's own url.
        assertTrue(game.gateway.mail("player@example.com")!!.startsWith(game.gateway.url))
        page.submit(R.id.btn_login, R.id.et_email to "nobody@example.com")
        // An unknown address is refused by the gateway, and its message replaces the sent notice.
        page.awaitError("No account has this email")
    }

    @Test
    fun switchAccountSignsOutAndOpensLoginPage() {
        val login = guestPage()
        login.page().submit(R.id.btn_switch)
        // Switching signs out and finishes at once, with no server reply. The new login page is
        // built from the start request made by the finishing activity.
        assertTrue(login.isFinishing)
        assertNull(AppConfig.getInstance().user)
        assertTrue(game.opened(LoginActivity::class.java, login).page() is LoginIndexFragment)
    }

    @Test
    fun guestPageLinkOpensAndBrandingHides() {
        // The metadata must be set before guestPage() builds the page.
        game.activity.applicationInfo.metaData = Bundle().apply { putInt("isBrandingHide", 1) }
        val login = guestPage()
        assertEquals("No account yet?", login.page().text(R.id.dont_have_account_text))
        // INVISIBLE, unlike GONE, keeps the link row's space in the layout.
        assertEquals(View.INVISIBLE, login.page().find(R.id.ll_url).visibility)
        // The link still works while its row is hidden: clicking tv_url must start an ACTION_VIEW
        // intent for the brand site.
        login.page().submit(R.id.tv_url)
        val link = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://examplebrand.example", link.dataString)
    }

    private fun afterPay(): AfterPayGuestBindTipsActivity {
        // Skip leaves the guest signed in, so the after-pay page has a guest to bind.
        game.signInAsGuest().page().submit(R.id.btn_skip)
        AfterPayGuestBindTipsActivity.start(game.activity)
        val tips = game.opened(AfterPayGuestBindTipsActivity::class.java)
        assertTrue(tips.page() is BindTipsFragment)
        return tips
    }

    @Test
    fun afterPayBindsGuest() {
        val uid = game.gateway.addAccount("player@example.com", "secret1")
        val tips = afterPay()
        tips.page().submit(R.id.btn_bind)
        tips.page().submit(R.id.btn_login, R.id.et_email to "player@example.com", R.id.et_password to "secret1")
        await { tips.isFinishing }
        assertEquals(uid, AppConfig.getInstance().user.uid)
    }

    @Test
    fun afterPayKeepsPagesWhenRecreatedAndSwitchesAfterStop() {
        afterPay().page().submit(R.id.btn_bind)
        val controller = game.controllers.last()
        // recreate runs a configuration change; the bind page chosen before it must come back, not
        // the first page.
        val tips = controller.recreate().get() as AfterPayGuestBindTipsActivity
        assertTrue(tips.page() is GuestBindFragment2)
        // Paused and stopped before the event is posted, to check that the page switch still
        // happens while the activity is in the background.
        controller.pause().stop()
        // A LoginEvent with code 6 must bring the page back to the bind tips.
        EventBus.getInstance().post(LoginEvent(6))
        // Runs the posted event's handler before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(tips.page() is BindTipsFragment)
    }

    @Test
    fun afterPaySkipCloses() {
        val tips = afterPay()
        tips.page().submit(R.id.btn_skip)
        // Skip must close the page at once, with no server call.
        assertTrue(tips.isFinishing)
    }
}
