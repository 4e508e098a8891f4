/*
 * Keeps one flag in PreferenceHelper's file; it defaults to false, so the popup shows until
 * hidden.
 */
package app.util

import android.content.Context

/** Whether the player ticked "don't show again" on the web popup. */
object PrefsHelper {
    private const val POPUP_HIDDEN = "qg_popup_hidden"

    fun isPopupHidden(context: Context): Boolean = PreferenceHelper.getBoolean(context, POPUP_HIDDEN, false) == true

    /**
     * apply updates memory at once and writes to disk later.
     */
    fun setPopupHidden(context: Context, hidden: Boolean) = PreferenceHelper.prefs(context).edit().putBoolean(POPUP_HIDDEN, hidden).apply()
}
