/*
 * Sends one analytics call to Facebook, Adjust and Firebase in that order. Each network is gated
 * by a preference flag that is read once when the tracker is built. Plain events prefix the name
 * with the network, translate it through KeyMapper, and are dropped when the mapping is empty.
 * Purchases skip that mapping: Facebook gets amount and currency, Adjust uses a fixed token from
 * Analytics as the event name, and Firebase logs a fixed "purchase" event. The params variants
 * pass the caller's Bundle through, except to the Firebase purchase.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.torrora.android.sdk.firebase.HWFirebaseManager
import app.event.KeyMapper
import tracking.AdjustTracker
import tracking.FacebookLogger
import app.util.Analytics
import app.util.BundleConverter
import app.util.PreferenceHelper

class EventTracker(private val context: Context) {
    private val keyMapper = KeyMapper(context)
    private val firebaseManager: HWFirebaseManager = HWFirebaseManager.getInstance(context)
    /**
     * Read once at construction; every Adjust purchase uses this value as its event name, together
     * with the order id.
     */
    private val purchaseTokenKey = Analytics.getString(context, "adjust.purchase.event.token")

    /**
     * Each flag is passed true as its default, so a network stays on unless its preference is
     * stored as false; a later change takes effect only in a new instance.
     */
    private val facebookEnabled = PreferenceHelper.getBoolean(context, "noctua_facebook_events_enabled", true) ?: true

    private val adjustEnabled = PreferenceHelper.getBoolean(context, "noctua_adjust_events_enabled", true) ?: true

    private val firebaseEnabled = PreferenceHelper.getBoolean(context, "noctua_firebase_events_enabled", true) ?: true

    private fun sendFacebookEvent(eventName: String, parameters: Bundle?) {
        // For example, logEvent("login") looks up "facebook_login"; an empty result means the
        // event is not sent to Facebook.
        val finalEventName = keyMapper.map("facebook_$eventName")
        if (finalEventName != "") {
            FacebookLogger.getInstance().logEvent(finalEventName, parameters)
        }
    }

    private fun sendAdjustEvent(eventName: String, parameters: Bundle?) {
        // The Bundle is converted before the name check, so it becomes a map even when the event
        // is then dropped.
        val eventParams = BundleConverter.toMap(parameters)
        val finalEventName = keyMapper.map("adjust_$eventName")
        if (finalEventName != "") {
            // Plain events pass an empty order id and currency and zero revenue.
            AdjustTracker.getInstance().trackEvent(finalEventName, "", 0.0, "", eventParams)
        }
    }

    private fun sendFirebaseEvent(eventName: String, parameters: Bundle?) {
        val finalEventName = keyMapper.map("firebase_$eventName")
        if (finalEventName != "") {
            firebaseManager.logCustomEvent(finalEventName, parameters)
        }
    }

    private fun sendFacebookPurchase(purchaseAmount: Double, currency: String?, parameters: Bundle?) {
        FacebookLogger.getInstance().logPurchase(purchaseAmount, currency, parameters)
    }

    private fun sendAdjustPurchase(orderId: String?, purchaseAmount: Double, currency: String?, parameters: Bundle?) {
        val eventParams = BundleConverter.toMap(parameters)
        AdjustTracker.getInstance().trackEvent(purchaseTokenKey, orderId, purchaseAmount, currency, eventParams)
    }

    private fun sendFirebasePurchase(orderId: String?, purchaseAmount: Double, currency: String?) {
        val params = Bundle()
        params.putString("item_id", orderId)
        // The amount is stored as text, so 4.99 goes in as "4.99" under "value".
        params.putString("value", purchaseAmount.toString())
        params.putString("currency", currency)
        firebaseManager.logCustomEvent("purchase", params)
    }

    /**
     * Calls go out with no Bundle; a disabled flag skips only its own network, and the others
     * still receive the event.
     */
    fun logEvent(eventName: String) {
        if (facebookEnabled) {
            sendFacebookEvent(eventName, null)
        }
        if (adjustEnabled) {
            sendAdjustEvent(eventName, null)
        }
        if (firebaseEnabled) {
            sendFirebaseEvent(eventName, null)
        }
    }

    fun logPurchase(orderId: String?, purchaseAmount: Double, currency: String?) {
        if (facebookEnabled) {
            sendFacebookPurchase(purchaseAmount, currency, null)
        }
        if (adjustEnabled) {
            sendAdjustPurchase(orderId, purchaseAmount, currency, null)
        }
        if (firebaseEnabled) {
            sendFirebasePurchase(orderId, purchaseAmount, currency)
        }
    }

    fun logEventWithParams(eventName: String, parameters: Bundle?) {
        if (facebookEnabled) {
            sendFacebookEvent(eventName, parameters)
        }
        if (adjustEnabled) {
            sendAdjustEvent(eventName, parameters)
        }
        if (firebaseEnabled) {
            sendFirebaseEvent(eventName, parameters)
        }
    }

    /**
     * Unlike the Facebook and Adjust calls, the Firebase purchase takes no Bundle, so parameters
     * reach only those two networks.
     */
    fun logPurchaseWithParams(orderId: String?, purchaseAmount: Double, currency: String?, parameters: Bundle?) {
        if (facebookEnabled) {
            sendFacebookPurchase(purchaseAmount, currency, parameters)
        }
        if (adjustEnabled) {
            sendAdjustPurchase(orderId, purchaseAmount, currency, parameters)
        }
        if (firebaseEnabled) {
            sendFirebasePurchase(orderId, purchaseAmount, currency)
        }
    }
}
