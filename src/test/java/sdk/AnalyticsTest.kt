/*
 * Robolectric tests for EventTracker and ToastUtils. A meta-data bundle installed on the game
 * activity maps event names per platform, and each platform's output is compared through log. The
 * toasts are checked through ShadowToast.
 */
package sdk

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import analytics.EventTracker
import app.util.PreferenceHelper
import app.util.ToastUtils
import com.torrora.android.sdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val game = Game()
    /**
     * A shared, mutable bundle, so a test can add a key such as adjust_login after it is
     * installed.
     */
    private val config = Bundle().apply {
        putString("facebook_login", "fb_login")
        putString("firebase_login", "fire_login")
        putString("adjust.purchase.event.token", "tok9")
    }

    init {
        // Installs the bundle as the meta-data that Analytics reads for every config lookup.
        game.activity.applicationInfo.metaData = config
    }

    @After
    fun stop() = game.stop()

    @Test
    fun eventsReachEachPlatformUnderItsConfiguredName() {
        // Without this mapping the Adjust line stays empty, as the unmapped test shows.
        config.putString("adjust_login", "adj_login")
        EventTracker(game.activity).logEventWithParams("login", Bundle().apply { putString("method", "email") })
        assertEquals("fb_login params={method=email}", log("Facebook"))
        // Adjust lines always carry order, revenue and currency; a plain event shows them blank
        // and 0.0.
        assertEquals("adj_login orderId= revenue=0.0 currency= params={method=email}", log("Adjust"))
        assertEquals("fire_login params={method=email}", log("Firebase"))
    }

    @Test
    fun purchasesUseTheAdjustTokenAndFirebaseGetsNoCallerParams() {
        EventTracker(game.activity).logPurchaseWithParams("o1", 4.99, "USD", Bundle().apply { putString("sku", "gems") })
        assertEquals("purchase amount=4.99 currency=USD params={sku=gems}", log("Facebook"))
        // For purchases Adjust uses the adjust.purchase.event.token value, tok9, as its event
        // name.
        assertEquals("tok9 orderId=o1 revenue=4.99 currency=USD params={sku=gems}", log("Adjust"))
        assertTrue(log("Firebase").startsWith("purchase params="))
        // Firebase gets the amount as value but not the caller's sku parameter.
        assertTrue(log("Firebase").contains("value=4.99") && !log("Firebase").contains("sku"))
    }

    @Test
    fun unmappedNameOrSwitchedOffPlatformIsSkippedAlone() {
        // commit writes at once, so the switch is in place before the event is logged.
        PreferenceHelper.prefs(game.activity).edit().putBoolean("noctua_firebase_events_enabled", false).commit()
        EventTracker(game.activity).logEvent("login")
        assertEquals("fb_login params={}", log("Facebook"))
        // Adjust has no login mapping here and Firebase is switched off, so both stay empty while
        // Facebook still logs.
        assertEquals("", log("Adjust") + log("Firebase"))
    }

    @Test
    fun sdkToastShowsOnlyNonEmptyMessages() {
        // The empty message shows no toast, so only the second one is counted.
        ToastUtils.showToast("")
        ToastUtils.showToast("saved")
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun activityToastsUseTheirLayoutsAndPlaces() {
        ToastUtils.showWhiteToast(game.activity, "white")
        val white = ShadowToast.getLatestToast()
        // The white toast sits at the top and stays long; the plain one below is centered and
        // short.
        assertEquals(listOf(Gravity.TOP, Toast.LENGTH_LONG), listOf(white.gravity, white.duration))
        assertEquals("white", white.view!!.findViewById<TextView>(R.id.tv_content).text.toString())
        ToastUtils.showToast(game.activity, "plain")
        val plain = ShadowToast.getLatestToast()
        assertEquals(listOf(Gravity.CENTER, Toast.LENGTH_SHORT), listOf(plain.gravity, plain.duration))
        assertEquals("plain", plain.view!!.findViewById<TextView>(R.id.tv_content).text.toString())
    }
}
