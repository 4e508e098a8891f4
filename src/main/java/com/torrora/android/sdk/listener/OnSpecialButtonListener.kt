/*
 * A fun interface, so Kotlin callers can pass a lambda; WebViewActivity calls it from onDestroy.
 */
package com.torrora.android.sdk.listener

/** Told when the special button page closes. */
fun interface OnSpecialButtonListener {
    fun onClose()
}
