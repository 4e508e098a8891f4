/*
 * One private qg_prefs file shared by the SDK; other helpers read and write their flags through
 * prefs.
 */
package app.util

import android.content.Context

/** The SDK's switches in SharedPreferences "qg_prefs". */
object PreferenceHelper {
    fun prefs(context: Context) = context.getSharedPreferences("qg_prefs", Context.MODE_PRIVATE)

    /**
     * SharedPreferences.getBoolean never returns null, so callers get the stored or default value
     * despite the nullable type.
     */
    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean? = prefs(context).getBoolean(key, defaultValue)
}
