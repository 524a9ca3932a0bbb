/*
 * Taps the safe-search button on the main screen through Compose, then takes the intent that the
 * tap started and builds that activity with Robolectric. The test then checks the activity's
 * WebView. Its first load must carry safe=active. A search URL asking for safe=off must be
 * intercepted and reloaded with safe=active. A link to another host must be left to the WebView.
 */
package com.velrera.child.ui

import android.app.Application
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velrera.child.MainActivity
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SafeBrowserActivityTest {
    /**
     * The empty rule owns no activity, so MainActivity is launched separately through
     * ActivityScenario and the rule is used only to find and click nodes.
     */
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Builds a main-frame GET request with a user gesture and no headers, so the only thing that
     * differs between the calls to shouldOverrideUrlLoading is the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun opensSafeSearchAndForcesItOntoSearches() {
        val app: Application = ApplicationProvider.getApplicationContext()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Open safe search browser").performScrollTo().performClick()
        // Robolectric records started intents instead of launching them, so the intent the click
        // produced is read here and then driven through create, start and resume by setup().
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(SafeBrowserActivity::class.java, intent).setup().get()
        // Assumes the WebView is the only child of the content view; any wrapper layout around it
        // would make this cast fail.
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://www.google.com/?safe=active", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // A true return means the client took over the navigation, and the next assertion shows it
        // loaded the same search with safe=off rewritten to safe=active.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.google.com/search?q=cats&safe=off")))
        assertEquals("https://www.google.com/search?q=cats&safe=active", shadowOf(web).lastLoadedUrl)
        // A false return for a host other than the search engine lets the WebView load the page
        // unchanged.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/page")))
    }
}
