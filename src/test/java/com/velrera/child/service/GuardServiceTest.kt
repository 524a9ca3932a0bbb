/*
 * Tests the guard end to end over loopback HTTP. start() makes the device identity and then starts
 * GuardService under Robolectric. call() then reaches the control API on Config.HTTP_PORT through
 * ParentClient with the device secret. Results are checked against Robolectric's shadow device
 * policy, keyguard, usage stats and package managers. The @After method destroys the service,
 * which frees the port and beacon for the next test. Failed calls surface as ClientException with
 * the HTTP status.
 */
package com.velrera.child.service

import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velrera.child.DeviceStore
import com.velrera.child.MainActivity
import com.velrera.child.receiver.LockAdminReceiver
import com.velrera.core.Auth
import com.velrera.core.ClientException
import com.velrera.core.Config
import com.velrera.core.Discovery
import com.velrera.core.ParentClient
import com.velrera.core.startOfDayMs
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(app, LockAdminReceiver::class.java)
    /**
     * Stays null when a test never starts the guard, and stop() then does nothing.
     */
    private var guard: ServiceController<GuardService>? = null

    /** The identity exists before the guard starts, as the setup screen makes it first. */
    private fun start() {
        DeviceStore.ensureAndLoad(app)
        guard = Robolectric.buildService(GuardService::class.java).create().startCommand(0, 1)
    }
    @After fun stop() { guard?.destroy() }

    private val secret get() = DeviceStore.ensureAndLoad(app).secret
    /**
     * key defaults to the real secret; passing another secret makes every token the server checks
     * a mismatch.
     */
    private fun call(method: String, path: String, body: String? = null, key: String = secret) =
        ParentClient.request("127.0.0.1", Config.HTTP_PORT, key, method, path, body?.toByteArray()).body
    /**
     * When the call succeeds instead, the cast of null fails and the test errors rather than
     * passing.
     */
    private fun code(block: () -> Unit) = (runCatching(block).exceptionOrNull() as ClientException).code

    /**
     * Installs a bare package with FLAG_INSTALLED through the shadow package manager.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_INSTALLED }
    })

    @Test fun startGuardPutsNotificationUpAndAnswersHandshake() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Start guard").performClick()
        val intent = shadowOf(app).nextStartedService
        guard = Robolectric.buildService(GuardService::class.java, intent).create().startCommand(0, 1)
        // The foreground notification shows that onStartCommand ran.
        assertNotNull(shadowOf(guard!!.get()).lastForegroundNotification)
        val hello = JSONObject(call("GET", "/api/v1/handshake"))
        assertEquals(DeviceStore.ensureAndLoad(app).id, hello.getString("id"))
        assertFalse(hello.has("code"))
    }

    @Test fun statusNeedsTheSecretOfTheRightCode() {
        start()
        val meta = DeviceStore.ensureAndLoad(app)
        assertEquals(meta.name, JSONObject(call("GET", "/api/v1/status")).getString("name"))
        // A secret made from a wrong pairing code gives different tokens, so the server answers
        // 401.
        assertEquals(401, code { call("GET", "/api/v1/status", key = Auth.secret(meta.id, meta.code + "9")) })
        // An unknown path with valid auth answers 404, not 401.
        assertEquals(404, code { call("GET", "/api/v1/nothing") })
    }

    @Test fun policyOverItsLimitSuspendsBlockedAppAndToggleLiftsIt() {
        install("com.game")
        val day = startOfDayMs(System.currentTimeMillis())
        // A screen-on event at local midnight gives usage tracking screen time for today that can
        // pass the one-minute limit below.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent("android", day, Event.SCREEN_INTERACTIVE)
        start()
        // Bedtime is off, so only the screen time limit can trigger suspension.
        val policy = JSONObject().put("screenTimeLimitMin", 1).put("bedtimeEnabled", false).put("blocked", JSONArray(listOf("com.game")))
        // A policy sent before the app is device owner takes effect at the next enforcement after.
        call("POST", "/api/v1/policy", policy.toString())
        shadowOf(dpm).setDeviceOwner(admin)
        // After the app becomes device owner, posting the same policy again enforces it at once,
        // because setPolicy calls enforce.
        assertEquals(1, JSONObject(call("POST", "/api/v1/policy", policy.toString())).getInt("screenTimeLimitMin"))
        assertTrue(dpm.isPackageSuspended(admin, "com.game"))
        assertTrue(dpm.isUninstallBlocked(admin, "com.game"))
        // toggleApp changes suspension directly, whatever the stored policy says.
        call("POST", "/api/v1/toggleApp", """{"pkg":"com.game","suspended":false}""")
        assertFalse(dpm.isPackageSuspended(admin, "com.game"))
    }

    @Test fun lockLocksAndUnknownActionIsRefused() {
        shadowOf(dpm).setDeviceOwner(admin)
        start()
        call("POST", "/api/v1/action", """{"action":"lock"}""")
        assertTrue(app.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked)
        // An unknown action name is refused with 400.
        assertEquals(400, code { call("POST", "/api/v1/action", """{"action":"explode"}""") })
    }

    @Test fun usageOfADayAndOfABadDay() {
        start()
        // A valid ISO day answers with its local midnight as dayStartMs, computed here the same
        // way GuardApi does.
        val usage = JSONObject(call("GET", "/api/v1/usage?day=2026-12-01"))
        assertEquals(java.time.LocalDate.parse("2026-12-01").atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
            usage.getLong("dayStartMs"))
        // A word that is not an ISO day answers 400.
        assertEquals(400, code { call("GET", "/api/v1/usage?day=yesterday") })
    }

    @Test fun appsAndIcons() {
        install("com.game")
        // A ColorDrawable has no intrinsic size, so the icon path relies on the 1-pixel minimum.
        shadowOf(app.packageManager).setApplicationIcon("com.game", ColorDrawable(Color.RED))
        start()
        val apps = JSONArray(call("GET", "/api/v1/apps"))
        assertTrue((0 until apps.length()).any { apps.getJSONObject(it).getString("pkg") == "com.game" })
        // requestBytes is used because the icon answer is PNG bytes, not JSON.
        val (status, png) = ParentClient.requestBytes("127.0.0.1", Config.HTTP_PORT, secret, "GET", "/api/v1/icon?pkg=com.game")
        assertTrue(status == 200 && png.isNotEmpty())
        // An unknown package gets a null icon, which answers 404.
        assertEquals(404, code { call("GET", "/api/v1/icon?pkg=com.absent") })
    }

    @Test fun beaconReachesScanner() {
        val found = ArrayBlockingQueue<List<String>>(8)
        // The scanner starts before the guard so that it catches the first beacon; offer drops a
        // result when all 8 places are taken.
        val scanner = Discovery.Scanner { name, id, host -> found.offer(listOf(name, id, host)) }
        scanner.start()
        try {
            start()
            val meta = DeviceStore.ensureAndLoad(app)
            // poll waits up to 10 seconds and returns null on timeout, which fails the comparison.
            assertEquals(listOf(meta.name, meta.id, "127.0.0.1"), found.poll(10, TimeUnit.SECONDS))
        } finally {
            // Stopped in finally so the scanner never outlives the test, even when the assertion
            // fails.
            scanner.stop()
        }
    }
}
