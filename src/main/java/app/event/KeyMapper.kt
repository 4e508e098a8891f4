/*
 * Looks the key up in the manifest meta-data of the context's application, through
 * Analytics.getString.
 */
package app.event

import android.content.Context
import app.util.Analytics

/** Maps an event key such as "facebook_login" to the name the SDK config gives it, "" when none. */
class KeyMapper(private val context: Context) {
    fun map(key: String): String = Analytics.getString(context, key)
}
