/*
 * Robolectric tests of ExtendService: the web popup, quest events and the special-button page, all
 * answered by the local gateway. The host activity's metadata supplies the product code and the
 * special-button event name, and the init block sets it when the test object is built, before any
 * service call can read it. showPopup requests a popup and waits until a new WebPopupDialog has
 * been shown. stop() turns the service's enabled switch back on, because one test turns it off and
 * the value is shared across tests.
 */
package sdk

import android.os.Bundle
import android.webkit.WebView
import android.widget.CheckBox
import app.gateway.ExtendService
import app.gateway.PopupCallback
import app.network.HttpClient
import app.popup.WebPopupDialog
import com.torrora.android.sdk.R
import com.torrora.android.sdk.user.activity.WebViewActivity
import config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExtendTest {
    private val game = Game()
    /**
     * The product code ab12 reappears in the popup URL and the signed page URL that the tests
     * below check.
     */
    private val config = Bundle().apply {
        putString("productCode", "ab12")
        putString("facebook_special-button", "fb_special")
    }

    init {
        game.activity.applicationInfo.metaData = config
    }

    @After
    fun stop() {
        // Reset before the next test, because guardSkipsSpecialButtonWhenOffOrSignedOut turns the
        // switch off.
        ExtendService.enabled = true
        game.stop()
    }

    private fun popups() = ShadowDialog.getShownDialogs().filterIsInstance<WebPopupDialog>()

    private fun showPopup(): WebPopupDialog {
        // Counts the popups before the call, so a dialog left over from earlier in the same test
        // is not mistaken for the new one.
        val count = popups().size
        ExtendService.showWebPopup(game.activity, mutableMapOf("level" to "3"))
        await { popups().size > count }
        return popups().last()
    }

    @Test
    fun popupOpensTheUrlThatTheGatewayAnswers() {
        val uid = game.signIn()
        val webView = showPopup().findViewById<WebView>(R.id.web_view)
        // The gateway answers with this URL only after the signature and the user check pass, so a
        // loaded URL proves both were right.
        assertEquals("${game.gateway.url}/popup/ab12?userId=$uid", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun tickedBoxHidesLaterPopupsUntilUnticked() {
        game.signIn()
        val box = showPopup().findViewById<CheckBox>(R.id.checkbox)
        // A ticked box must suppress the next request, so no dialog is added. Unticking lets the
        // third request through, which leaves two popups: the first one and the third.
        box.performClick()
        ExtendService.showWebPopup(game.activity, null)
        box.performClick()
        showPopup()
        assertEquals(2, popups().size)
    }

    @Test
    fun popupLinksCloseItOrOpenTheSpecialButtonPage() {
        game.signIn()
        for (link in listOf("https://x.example/close-webview", "https://x.example/open-webview?redirectType=shop")) {
            val popup = showPopup()
            val webView = popup.findViewById<WebView>(R.id.web_view)
            // Calls the page's WebViewClient directly, as a tapped link would. Both the close link
            // and the open link must dismiss the popup.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
            assertFalse(popup.isShowing)
        }
        // Only the open link starts an activity, and its url must carry both the redirect type
        // from the link and the level passed to showPopup.
        val url = shadowOf(game.activity).nextStartedActivity.getStringExtra("url")!!
        assertTrue(url, url.contains("&redirectType=shop&") && url.contains("level=3"))
    }

    @Test
    fun badSignatureOpensNoPopup() {
        // Calls the gateway directly with a made-up signature, bypassing ExtendService, so the
        // callback's error branch runs. That branch must log the server's message under
        // QGExtendImpl and open no popup.
        HttpClient.get(HttpClient.GATEWAY + "/account/v1/public/games/popup/1/2/ab12/bad", PopupCallback(game.activity))
        await { log("QGExtendImpl").contains("Bad signature") }
        assertTrue(popups().isEmpty())
    }

    @Test
    fun questEventReachesTheGateway() {
        game.signIn()
        ExtendService.sendQuestEvent("level_up", 3)
        // The gateway echoes the event name and value only after checking the md5 signature and
        // the user, and the logged text must hold that reply.
        await { log("QGExtendImpl").contains("quest event sent {\"name\":\"level_up\",\"value\":3}") }
    }

    @Test
    fun specialButtonOpensSignedPageTracksAndTellsWhenClosed() {
        val uid = game.signIn()
        var closed = false
        // The trailing lambda is the close callback, and it must run only once the opened page
        // goes away.
        ExtendService.openSpecialButtonWithCallback(game.activity, "7", "s1", "reward", mapOf("a" to "1")) { closed = true }
        val page = game.opened(WebViewActivity::class.java)
        val url = page.intent.getStringExtra("url")!!
        // The url must carry the product code, a timestamp, the signed-in uid and a token, then
        // end with the call's arguments in order followed by the extra map's pairs.
        assertTrue(url, url.contains("productCode=ab12&ts=") && url.contains("&userID=$uid&token="))
        assertTrue(url, url.endsWith("&redirectType=reward&accountID=7&serverID=s1&a=1"))
        // The event logged under the Facebook tag must use the name that the metadata gave.
        assertTrue(log("Facebook").contains("fb_special"))
        page.finish()
        // game.stop closes the page's controller, which destroys the page, and the callback must
        // have fired by then.
        game.stop()
        assertTrue(closed)
    }

    @Test
    fun guardSkipsSpecialButtonWhenOffOrSignedOut() {
        // Called first while signed out, then again signed in but with the service turned off.
        // Neither call may start an activity or log an event.
        ExtendService.openSpecialButton(game.activity, null, null, "reward", null)
        game.signIn()
        ExtendService.enabled = false
        ExtendService.openSpecialButton(game.activity, null, null, "reward", null)
        assertNull(shadowOf(game.activity).nextStartedActivity)
        assertEquals("", log("Facebook"))
        // The guard must only skip the call and must leave the user signed in.
        assertTrue(AppConfig.getInstance().user != null)
    }
}
