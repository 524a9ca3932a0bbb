/*
 * Drives the real UI and service under Robolectric the way a user would. Robolectric only records
 * a started service, so the guard is built from the intent that the click started. Robolectric's
 * main looper is paused, so the loop keeps running its posted work; without that, the main-thread
 * work the app queues would never run.
 */
package com.velrera

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velrera.child.MainActivity
import com.velrera.child.service.GuardService
import com.velrera.core.Config
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start command (README, `./run start [SECONDS]`), not a test: runs the app in its host,
 * Robolectric, prints the setup screen, presses "Start guard" and serves the main looper while the
 * guard answers on port 44821, for SECONDS (system property app.seconds) or, with 0, until stopped.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Collects text depth-first: the node's editable text, then its Text entries, then its
     * children. The unmerged tree is used, so every node reports its own strings.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    @Test fun run() {
        val app: Application = ApplicationProvider.getApplicationContext()
        ActivityScenario.launch(MainActivity::class.java)
        Thread.sleep(2000) // the update check
        compose.waitForIdle()
        println("---- screen ----")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        compose.onNodeWithText("Start guard").performClick()
        // startCommand(0, 1) calls onStartCommand with flags 0 and start id 1, which starts the
        // server and the beacon.
        val guard = Robolectric.buildService(GuardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        println("---- guard running: control API on port ${Config.HTTP_PORT}, beacon on ${Config.DISCOVERY_PORT} ----")
        val seconds = System.getProperty("app.seconds", "0").toLong()
        // With 30, the loop ends 30000 ms from now; with 0 or a negative value it runs until the
        // process is stopped.
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by 100 ms and then sleeps 100 ms of real time, so the
            // looper's time stays close to the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // Destroying the service stops its server and beacon.
        guard.destroy()
    }
}
