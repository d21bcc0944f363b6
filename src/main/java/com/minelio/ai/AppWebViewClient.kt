/*
 * Routes WebView events to MainActivity. Link decisions go to handleUrlLoading, and page start and
 * finish show and hide the progress bar. Finished web pages are saved as the last URL, and a
 * failed main-frame load switches to the offline page.
 */
package com.minelio.ai

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AppWebViewClient(val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
        activity.handleUrlLoading(request.url.toString())

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        activity.progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String?) {
        activity.progressBar.visibility = View.GONE
        // A failed load reports finished too
        if (url?.startsWith("http") == true && !activity.offlinePageShown) {
            activity.prefs.edit().putString(activity.lastUrlKey, url).apply()
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
        if (request.isForMainFrame) {
            activity.showOfflinePage()
        }
    }
}
