/*
 * Robolectric tests that drive MainActivity through its lifecycle and WebView shadow and check the
 * last loaded URL. They call the web client, the JavaScript bridge and the network callback
 * directly. Each call to open() starts a fresh activity, which shows what URL the saved
 * preferences would restore.
 */
package com.minelio.ai

import android.graphics.Insets
import android.net.Uri
import android.os.*
import android.view.*
import android.webkit.WebResourceRequest
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val login = "https://portal.example/login"
    val feed = "https://portal.example/feed"
    val offline = "file:///android_asset/offline.html"
    val a by lazy { open() }
    val client get() = shadowOf(a.webView).webViewClient

    fun build() = Robolectric.buildActivity(MainActivity::class.java)
    fun open(): MainActivity = build().setup().get()
    fun url(activity: MainActivity = a) = shadowOf(activity.webView).lastLoadedUrl
    // Implements WebResourceRequest with a dynamic proxy. getUrl returns the parsed URL, and every
    // other call returns mainFrame, which is what isForMainFrame reads.
    fun request(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else mainFrame }
        as WebResourceRequest
    fun opens(link: String) = !client.shouldOverrideUrlLoading(a.webView, request(link))
    fun fail(mainFrame: Boolean = true) = client.onReceivedError(a.webView, request(feed, mainFrame), null)

    @Test
    fun startOpensLoginAndPadsContentForBars() {
        val content = a.findViewById<View>(android.R.id.content)
        content.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 0)).build())
        // The 40 px top inset must come back as the content's top padding.
        assertEquals(listOf(login, true, 40), listOf(url(),
            a.webView.settings.run { javaScriptEnabled && domStorageEnabled }, content.paddingTop))
        assertTrue(shadowOf(a.webView).getJavascriptInterface("AndroidRetry") is RetryBridge && client is AppWebViewClient)
    }

    @Test
    fun startOpensSavedPageButNotHomeOrOldDomain() {
        // Only a saved inner page is restored. An empty value, the site root in any letter case,
        // and another domain all fall back to login.
        for (saved in listOf(feed, "", "https://portal.example/", "https://PORTAL.example", "https://oldsite.example/")) {
            a.getSharedPreferences("webview_prefs", 0).edit()
                .putString("last_success_url", saved).commit()
            assertEquals(if (saved == feed) feed else login, url(open()))
        }
    }

    @Test
    fun backGoesBackInWebViewThenFinishes() {
        // Two entries, so the first back press returns to login without finishing.
        shadowOf(a.webView).run { pushEntryToHistory(login); pushEntryToHistory(feed) }
        a.onBackPressed()
        assertEquals(login to false, a.webView.url to a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun recreateRestoresHistoryOrLoadsFresh() {
        val first = build().setup()
        shadowOf(first.get().webView).pushEntryToHistory(feed)
        // Saved state restores the history. An empty Bundle has none, so the activity loads login.
        assertEquals(feed, url(build().setup(Bundle().also { first.saveInstanceState(it) }).get()))
        assertEquals(login, url(build().setup(Bundle()).get()))
    }

    @Test
    fun networkCallbackFollowsStartAndStop() {
        val controller = build().setup()
        val callbacks = shadowOf(controller.get().connectivityManager).networkCallbacks
        controller.pause().stop()
        assertTrue(callbacks.isEmpty())
        controller.start()
        assertEquals(1, callbacks.size)
        // A second start with no stop in between must not register another callback.
        callbacks.clear()
        controller.start()
        assertTrue(callbacks.isEmpty())
    }

    @Test
    fun linksStayInAppOnlyForPortalHosts() {
        // Host matching ignores case and admits subdomains, and the offline asset also loads in
        // place.
        assertTrue(opens("https://APP.portal.example/x") && opens(offline))
        assertEquals("https://APP.portal.example/x", a.currentUrl)
        // A host that merely ends in the domain name, with no dot before it, goes to another app.
        assertFalse(opens("https://xportal.example/"))
        assertEquals("https://xportal.example/", shadowOf(a).nextStartedActivity.dataString)
        // With this flag, starting an activity that nothing handles throws, so the mailto link
        // reaches the toast.
        shadowOf(a.application).checkActivities(true)
        assertFalse(opens("mailto:me@portal.example"))
        assertEquals(a.getString(R.string.no_app_to_open_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun progressShowsWhileLoadingAndFinishedPageOpensNext() {
        client.onPageStarted(a.webView, feed, null)
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        client.onPageFinished(a.webView, feed)
        // The offline asset finishing must not replace the saved feed.
        client.onPageFinished(a.webView, offline)
        assertEquals(View.GONE to feed, a.progressBar.visibility to url(open()))
    }

    @Test
    fun mainFrameFailureShowsOfflinePageOnce() {
        fail(mainFrame = false)
        assertEquals(login, url())
        fail()
        assertEquals(offline, url())
        // While the offline page is still flagged, a second failure does not reload it, and the
        // finished feed is not saved.
        a.webView.loadUrl(feed)
        fail()
        client.onPageFinished(a.webView, feed)
        assertEquals(feed to login, url() to url(open()))
    }

    @Test
    fun retryButtonReloadsLastPageAndFailureShowsOfflineAgain() {
        // Loading the feed in place makes it the page a retry reloads.
        opens(feed)
        fail()
        (shadowOf(a.webView).getJavascriptInterface("AndroidRetry") as RetryBridge).retry()
        assertEquals(feed, url())
        fail()
        assertEquals(offline, url())
    }

    @Test
    fun networkBackReloadsOnlyTheOfflinePageOnce() {
        opens(feed)
        // Run directly on the test thread first, while the offline page is not shown, so nothing
        // happens.
        val available = Thread { repeat(2) { a.networkCallback.onAvailable(ShadowNetwork.newInstance(1)) } }
        available.run()
        assertEquals(login, url())
        fail()
        // Two onAvailable calls from a background thread must post one task, and an idle looper
        // after one run shows no second reload was queued.
        Thread(available).apply { start(); join() }
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(feed to true, url() to shadowOf(Looper.getMainLooper()).isIdle)
    }
}
