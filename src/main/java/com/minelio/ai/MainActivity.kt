/*
 * Wraps one web site in a WebView activity. onCreate picks a start URL from the last one saved in
 * SharedPreferences, falling back to the login page, then configures the WebView and loads that
 * URL unless saved history can be restored. AppWebViewClient, ConnectivityCallback and RetryBridge
 * each get this activity and can call its public methods, which reload currentUrl or the bundled
 * offline page. currentUrl is shared state: onCreate sets it and handleUrlLoading updates it, and
 * performRetry reads it.
 */
package com.minelio.ai

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var connectivityManager: ConnectivityManager
    /**
     * Set once the offline page load starts, and showOfflinePage returns early while it is true.
     */
    var offlinePageShown = false
    /**
     * Pairs each registration in onStart with one unregistration in onStop, so the same callback
     * is never registered twice.
     */
    var networkCallbackRegistered = false
    var retryPending = false

    /**
     * Target of performRetry, updated on every allowed in-domain http(s) navigation.
     */
    var currentUrl = "https://portal.example/login"
    val allowedHost = "portal.example"
    val lastUrlKey = "last_success_url"
    lateinit var prefs: SharedPreferences
    val loginUrl = "https://portal.example/login"
    val homeUrl = "https://portal.example/"

    /**
     * Register and unregister must use this same instance.
     */
    val networkCallback = ConnectivityCallback(this)

    // Returns true when the URL was handed to another app instead of the WebView
    fun handleUrlLoading(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        // Local schemes load inside the WebView without touching currentUrl, so a retry never
        // targets a local page.
        when (scheme) {
            "blob", "data", "file", "about" -> return false
        }
        if (scheme == "http" || scheme == "https") {
            val host = uri.host ?: ""
            // For example, "app.portal.example" matches through the dotted suffix, while
            // "evilportal.example" fails both tests.
            if (host.equals(allowedHost, ignoreCase = true) ||
                host.endsWith(".$allowedHost", ignoreCase = true)
            ) {
                currentUrl = url
                return false
            }
        }
        // Any other scheme, or http(s) on a foreign host, goes to an external app. The method
        // returns true even when no app exists, so the WebView never loads it.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_to_open_link, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    fun performRetry() {
        // The lateinit check covers calls made before onCreate, and the finishing checks avoid
        // loading into an activity being torn down.
        if (::webView.isInitialized && !isFinishing && !isDestroyed && currentUrl.isNotBlank()) {
            try {
                webView.loadUrl(currentUrl)
            } catch (e: Throwable) {
                // the activity may be going away
            }
        }
    }

    fun showOfflinePage() {
        if (::webView.isInitialized && !isFinishing && !isDestroyed && !offlinePageShown) {
            // The flag is set before the load, so a repeated call during loading returns early.
            offlinePageShown = true
            try {
                webView.loadUrl("file:///android_asset/offline.html")
            } catch (e: Throwable) {
                // the activity may be going away
            }
        }
    }

    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowInsetsHelper.applyEdgeToEdge(window, true)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        prefs = getSharedPreferences("webview_prefs", Context.MODE_PRIVATE)

        // Restore the last successful page, except the home page or the old domain
        val last = prefs.getString(lastUrlKey, null)
        currentUrl = when {
            last.isNullOrBlank() -> loginUrl
            last.equals(homeUrl, ignoreCase = true) -> loginUrl
            last.equals("https://portal.example", ignoreCase = true) -> loginUrl
            last.contains("oldsite.example", ignoreCase = true) -> loginUrl
            else -> last
        }

        // Registered before the first loadUrl, so the first page loaded can already see
        // AndroidRetry.
        webView.addJavascriptInterface(RetryBridge(this), "AndroidRetry")

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccess = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = false
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.webViewClient = AppWebViewClient(this)

        var restored = false
        if (savedInstanceState != null) {
            val state = webView.restoreState(savedInstanceState)
            // A null or empty restored history means nothing usable was saved, so a fresh load of
            // currentUrl follows.
            restored = state != null && state.size > 0
        }
        if (!restored) {
            webView.loadUrl(currentUrl)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) {
            // Stores the back/forward history that onCreate's restoreState rebuilds after
            // recreation.
            webView.saveState(outState)
        }
    }

    override fun onStart() {
        super.onStart()
        if (!networkCallbackRegistered) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        }
    }

    override fun onStop() {
        super.onStop()
        if (networkCallbackRegistered) {
            try {
                // The flag is cleared even if this throws, so the next onStart registers again.
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (e: IllegalArgumentException) {
                // already unregistered
            }
            networkCallbackRegistered = false
        }
    }

}
