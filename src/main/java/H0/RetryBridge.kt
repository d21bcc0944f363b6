package H0

import android.webkit.JavascriptInterface
import com.minelio.ai.MainActivity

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
