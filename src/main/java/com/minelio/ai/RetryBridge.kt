package com.minelio.ai

import android.webkit.JavascriptInterface

class RetryBridge(val activity: MainActivity) {

    // Called by the offline page's Retry button on the JavaScript thread
    @JavascriptInterface
    fun retry() {
        activity.runOnUiThread {
            activity.offlinePageShown = false
            activity.performRetry()
        }
    }
}
