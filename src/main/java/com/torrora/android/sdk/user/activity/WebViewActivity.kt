/*
 * Hands a listener to a new activity through a static field. start stores it, onCreate moves it
 * into the instance and clears the static, and onDestroy calls it. The page loads the intent's url
 * with JavaScript on and keeps navigation inside its WebView.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torrora.android.sdk.listener.OnSpecialButtonListener

/**
 * A page with a WebView on the given URL; the back key closes it and tells the listener.
 */
class WebViewActivity : Activity() {
    private var listener: OnSpecialButtonListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listener = pendingListener
        // Cleared so that a later start without a listener does not reuse this one.
        pendingListener = null
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link clicks in this WebView instead of handing them to a
        // browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called after super.onDestroy, whatever closed the page.
        listener?.onClose()
    }

    companion object {
        /** Handed to the page that start() opens; a listener is no Parcelable for the intent. */
        private var pendingListener: OnSpecialButtonListener? = null

        @JvmStatic
        @JvmOverloads
        fun start(context: Context, url: String, listener: OnSpecialButtonListener? = null) {
            pendingListener = listener
            val intent = Intent(context, WebViewActivity::class.java).putExtra("url", url)
            // An activity context can start the page in its own task; any other context needs
            // NEW_TASK, or startActivity throws.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
