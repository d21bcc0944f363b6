/*
 * Lets the window draw behind the system bars and, when padContent is true, pads the content view
 * by the current bar insets each time insets are dispatched.
 */
package com.minelio.ai

import android.view.View
import android.view.Window
import android.view.WindowInsets

object WindowInsetsHelper {

    // padContent keeps the content clear of the system bars
    fun applyEdgeToEdge(window: Window, padContent: Boolean) {
        window.setDecorFitsSystemWindows(false)
        if (padContent) {
            window.findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
    }
}
