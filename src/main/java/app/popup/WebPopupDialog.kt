/*
 * Shows a transparent dialog whose WebView loads the given URL and turns certain page navigations
 * into actions. Ticking the checkbox sets the preference that ExtendService.showWebPopup checks
 * before fetching, so later popups stop. A link containing "open-webview" opens the user-center
 * redirect. That redirect uses the link's redirectType and the parameters kept by the last
 * showWebPopup, then the dialog closes. A link containing "close-webview" only closes the dialog.
 * The views are looked up in onCreate, so the fields stay null until then.
 */
package app.popup

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.ImageButton
import app.gateway.ExtendService
import app.util.PrefsHelper
import com.torrora.android.sdk.R
import java.lang.ref.WeakReference

class WebPopupDialog(private val activity: Activity, private val url: String) : Dialog(activity, R.style.DialogTransparentStyle) {
    private var webView: WebView? = null
    private var checkBox: CheckBox? = null
    private var closeButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_dialog_web_popup)
        initViews()
    }

    private fun initViews() {
        webView = findViewById(R.id.web_view)
        checkBox = findViewById(R.id.checkbox)
        closeButton = findViewById(R.id.ib_close)

        configureWebSettings()

        closeButton?.setOnClickListener { dismiss() }
        // Writes the preference on every change, so unticking before closing restores the popups.
        checkBox?.setOnCheckedChangeListener { _, isChecked -> PrefsHelper.setPopupHidden(context, isChecked) }

        // The client is installed in configureWebSettings before this load, so link navigations
        // from the page reach UrlHandlerClient.
        webView?.loadUrl(url)
    }

    private fun configureWebSettings() {
        val ws = webView?.getSettings()
        ws?.setJavaScriptEnabled(true)
        ws?.setCacheMode(WebSettings.LOAD_NO_CACHE)
        ws?.setDomStorageEnabled(true)
        ws?.setLoadsImagesAutomatically(true)
        ws?.setLoadWithOverviewMode(false)
        ws?.setUseWideViewPort(false)

        // Mixed-content mode is set only on API 21 and up, and file-URL access is limited only on
        // API 16 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ws?.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)

        ws?.setBlockNetworkImage(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ws?.setAllowFileAccessFromFileURLs(false)
            ws?.setAllowUniversalAccessFromFileURLs(false)
        }

        webView?.webViewClient = UrlHandlerClient(activity)
    }

    private inner class UrlHandlerClient(activity: Activity) : WebViewClient() {
        /**
         * If the activity has been collected, the redirect is skipped but the dialog is still
         * dismissed.
         */
        private val activityRef = WeakReference<Activity?>(activity)

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var isConsumed = false
            // This is a substring match anywhere in the URL, and it is tested first. A URL
            // containing both markers takes the open branch.
            if (url.contains("open-webview")) {
                val activity = this.activityRef.get()
                if (activity != null) ExtendService.openSpecialButton(activity, "", "", ExtendService.parseRedirectType(url), ExtendService.popupParams)
                this@WebPopupDialog.dismiss()
                isConsumed = true
            } else if (url.contains("close-webview")) {
                this@WebPopupDialog.dismiss()
                isConsumed = true
            } else {
                // Any other URL falls back to the default WebViewClient handling.
                isConsumed = super.shouldOverrideUrlLoading(view, url)
            }
            return isConsumed
        }
    }
}
