/*
 * Static helpers over the manifest meta-data the game declares, plus a few platform calls. Every
 * config read takes a nullable context and falls back to a default instead of throwing.
 * EventTracker does the actual tracking, and only when the caller's flag allows it.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import analytics.EventTracker
import java.security.MessageDigest

/**
 * The SDK config that the game puts in its manifest's meta-data, request signing, links and event
 * tracking.
 */
object Analytics {
    /**
     * Null both when there is no context and when the manifest declares no meta-data; every getter
     * treats the two the same.
     */
    private fun config(context: Context?): Bundle? = context?.applicationInfo?.metaData

    /** The configured value as text, "" when the key is unset or there is no context. */
    fun getString(context: Context?, key: String): String = config(context)?.get(key)?.toString() ?: ""

    /**
     * Bundle.getInt gives 0 for a missing or non-int key, and the elvis gives 0 for a null config.
     */
    fun getInt(context: Context?, key: String): Int = config(context)?.getInt(key) ?: 0

    /** Lowercase hex MD5 of the payload; the product code at its end is the salt. */
    fun sign(payload: String): String =
        MessageDigest.getInstance("MD5").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles the link.
     */
    fun openUrl(activity: Activity, url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Sends the event to every analytics platform when flag is set. */
    fun trackEvent(context: Context, flag: Boolean, name: String, params: Bundle?) {
        // When flag is false, no EventTracker is made and nothing is sent.
        if (flag) EventTracker(context).logEventWithParams(name, params)
    }
}
