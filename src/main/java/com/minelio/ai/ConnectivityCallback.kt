/*
 * Reloads the page when a network becomes available while the offline page shows. retryPending is
 * set before posting, so repeated callbacks queue only one retry on the UI thread.
 */
package com.minelio.ai

import android.net.ConnectivityManager
import android.net.Network

class ConnectivityCallback(val activity: MainActivity) : ConnectivityManager.NetworkCallback() {

    // Called on the system's thread
    override fun onAvailable(network: Network) {
        if (activity.offlinePageShown && !activity.retryPending) {
            activity.retryPending = true
            activity.runOnUiThread {
                activity.retryPending = false
                activity.offlinePageShown = false
                activity.performRetry()
            }
        }
    }
}
