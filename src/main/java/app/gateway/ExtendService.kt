/*
 * Builds signed requests for the current user: fetching a web popup, posting a quest event, and
 * opening a user-center redirect in a web view. Each method reads the uid and product code from
 * AppConfig, takes a timestamp in whole seconds, and signs a payload with Analytics.sign. Extra
 * parameters are joined into a query string. showWebPopup keeps its extra parameters in paramsMap,
 * and popupParams exposes them. WebPopupDialog later passes them to openSpecialButton, so those
 * parameters are only present after a showWebPopup call that had a non-null map.
 */
package app.gateway

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import app.network.HttpClient
import app.util.Analytics
import app.util.PrefsHelper
import com.torrora.android.sdk.listener.OnSpecialButtonListener
import com.torrora.android.sdk.user.activity.WebViewActivity
import config.AppConfig
import org.json.JSONException
import org.json.JSONObject

object ExtendService {
    var enabled: Boolean = true
    /**
     * Starts empty. Each showWebPopup call with a non-null map replaces it with that same caller
     * map rather than merging into it.
     */
    private var paramsMap: MutableMap<String, String> = HashMap()

    fun showWebPopup(activity: Activity, extraParams: MutableMap<String, String>?) {
        if (AppConfig.getInstance().user == null) return

        // Skips the fetch once the user has ticked the popup checkbox in WebPopupDialog, which
        // stores this preference.
        if (PrefsHelper.isPopupHidden(activity)) return

        val userId = AppConfig.getInstance().user.uid
        val productCode = AppConfig.getInstance().productCode
        // Milliseconds are divided down to seconds, so 12345678 ms becomes "12345".
        val ts = (System.currentTimeMillis() / 1000).toString()

        // The same userId, ts and productCode also go into the URL path, so the signed payload and
        // the path must change together.
        val payload = "userId=" + userId + "&ts=" + ts + "&" + productCode
        val token = Analytics.sign(payload)

        var params = ""
        if (extraParams != null) {
            paramsMap = extraParams
            // Written into the stored map itself, so the caller's map and popupParams both carry
            // android_api.
            paramsMap.put("android_api", Build.VERSION.SDK_INT.toString())
            val sb = StringBuilder()
            if (!paramsMap.isEmpty()) {
                sb.append("?")
                for (entry in paramsMap.entries) {
                    sb.append(entry.key).append("=")
                    // A null value becomes an empty value. Keys and values are appended as they
                    // are, without encoding.
                    sb.append(if (entry.value == null) "" else entry.value).append("&")
                }
                // Drops the trailing "&". For example, {a=1} builds "?a=1&", which becomes "?a=1".
                params = sb.toString().substring(0, sb.toString().length - 1)
            }
        }

        // The path segments are the user, the timestamp, the product code and the token, followed
        // by the optional query.
        val url =
            "https://api-gtw.noctua.gg/account/v1/public/games/popup/" + userId + "/" + ts + "/" + productCode + "/" + token + params
        Log.d("QGExtendImpl", "showWebPopupDialog " + url)
        HttpClient.get(url, PopupCallback(activity))
    }

    /**
     * Returns the stored map object, not a copy, typed as a read-only Map.
     */
    val popupParams: Map<String, String>
        get() = paramsMap

    @Throws(JSONException::class)
    fun sendQuestEvent(eventCode: String, eventValue: Any) {
        if (AppConfig.getInstance().user == null) return
        val userId = AppConfig.getInstance().user.uid
        val productCode = AppConfig.getInstance().productCode
        // Kept as a Long here, so the JSON carries ts as a number rather than a string.
        val ts = System.currentTimeMillis() / 1000
        val payload = "eventCode=" + eventCode + "&ts=" + ts + "&uid=" + userId + "&" + productCode
        val token = Analytics.sign(payload)

        val json = JSONObject()
        json.put("productCode", productCode)

        val user = JSONObject()
        // The uid is sent as a number.
        user.put("uid", userId.toLong())
        json.put("userData", user)

        val event = JSONObject()
        event.put("name", eventCode)
        event.put("value", eventValue)
        json.put("eventData", event)

        json.put("ts", ts)
        json.put("sign", token)

        HttpClient.post("https://api-gtw.noctua.gg/quest/v1/public/quest/event", json, QuestCallback())
    }

    /**
     * Requires a logged-in user in AppConfig, because there is no null check before the uid is
     * read. Unlike showWebPopup, the extra parameters are not stored.
     */
    fun openSpecialButton(
        act: Context,
        accountID: String?,
        serverID: String?,
        redirectType: String,
        extraParams: Map<String, String>?
    ) {
        // Returns early whenever SpecialButtonGuard says to skip.
        if (SpecialButtonGuard.shouldSkip()) return
        val userId = AppConfig.getInstance().user.uid
        val productCode = AppConfig.getInstance().productCode
        val ts = (System.currentTimeMillis() / 1000).toString()

        val payload = "userId=" + userId + "&ts=" + ts + "&" + productCode
        val token = Analytics.sign(payload)

        var params = ""
        if (extraParams != null) {
            val sb = StringBuilder()
            if (!extraParams.isEmpty()) {
                // Starts with "&" because these parameters follow the fixed query. For example,
                // {tab=2} gives "&tab=2".
                sb.append("&")
                for (entry in extraParams.entries) {
                    sb.append(entry.key).append("=")
                    sb.append(if (entry.value == null) "" else entry.value).append("&")
                }
                params = sb.toString().substring(0, sb.toString().length - 1)
            }
        }

        // A null accountID or serverID is sent as an empty value. WebPopupDialog passes "" for
        // both.
        val url = ("https://api-gtw.noctua.gg/account/v1/public/user-center/redirect?"
                + "productCode=" + productCode
                + "&ts=" + ts
                + "&userID=" + userId
                + "&token=" + token
                + "&redirectType=" + redirectType
                + "&accountID=" + (if (accountID == null) "" else accountID)
                + "&serverID=" + (if (serverID == null) "" else serverID)
                + params)
        Log.d("QGExtendImpl", "openSpecialButton url " + url)
        // Opens the web view first and then records the "special-button" analytics event.
        WebViewActivity.start(act, url)
        Analytics.trackEvent(act, true, "special-button", null)
    }

    /**
     * Builds the same URL step by step as openSpecialButton, differing only in passing the
     * callback to WebViewActivity.start. A change to one method must be made in both.
     */
    fun openSpecialButtonWithCallback(
        act: Context, accountID: String?, serverID: String?, redirectType: String,
        extraParams: Map<String, String>?, callback: OnSpecialButtonListener
    ) {
        if (SpecialButtonGuard.shouldSkip()) return
        val userId = AppConfig.getInstance().user.uid
        val productCode = AppConfig.getInstance().productCode
        val ts = (System.currentTimeMillis() / 1000).toString()

        val payload = "userId=" + userId + "&ts=" + ts + "&" + productCode
        val token = Analytics.sign(payload)

        var params = ""
        if (extraParams != null) {
            val sb = StringBuilder()
            if (!extraParams.isEmpty()) {
                sb.append("&")
                for (entry in extraParams.entries) {
                    sb.append(entry.key).append("=")
                    sb.append(if (entry.value == null) "" else entry.value).append("&")
                }
                params = sb.toString().substring(0, sb.toString().length - 1)
            }
        }

        val url = ("https://api-gtw.noctua.gg/account/v1/public/user-center/redirect?"
                + "productCode=" + productCode
                + "&ts=" + ts
                + "&userID=" + userId
                + "&token=" + token
                + "&redirectType=" + redirectType
                + "&accountID=" + (if (accountID == null) "" else accountID)
                + "&serverID=" + (if (serverID == null) "" else serverID)
                + params)
        Log.d("QGExtendImpl", "openSpecialButton url " + url)
        WebViewActivity.start(act, url, callback)
        Analytics.trackEvent(act, true, "special-button", null)
    }

    fun parseRedirectType(url: String): String {
        val uri = Uri.parse(url)
        val redirectType = uri.getQueryParameter("redirectType")
        // Defaults to "reward" when the query has no redirectType. For example,
        // "open-webview?redirectType=shop" gives "shop", and "open-webview" gives "reward".
        return if (redirectType != null) redirectType else "reward"
    }
}
