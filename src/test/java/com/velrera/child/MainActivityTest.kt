/*
 * Tests the setup screen of MainActivity under Robolectric. Each test launches the activity and
 * then checks screen text, DeviceStore contents, or what the screen handed to the system:
 * clipboard, permission request, started activity, toast, or device owner state through the shadow
 * DevicePolicyManager. The update tests write version.json before launch and delete it afterwards,
 * so the update card reflects that file. Waits poll instead of asserting at once because saves and
 * update checks finish asynchronously.
 */
package com.velrera.child

import android.Manifest
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.velrera.R
import com.velrera.child.receiver.LockAdminReceiver
import com.velrera.core.UpdateChecker
import com.velrera.core.localIpAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Effects run on the main thread, as under the app's own window recomposer. */
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * Idles the main looper first, so a save started on the main thread has finished before
     * DeviceStore is read.
     */
    private fun savedName(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return DeviceStore.ensureAndLoad(app).name
    }
    /**
     * Scrolls the node into view first, so buttons lower in the layout can be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Robolectric's device policy manager has no owner by default, hence NOT SET. The address is
     * built from localIpAddress, with "?" when there is no IPv4 address.
     */
    @Test fun launchShowsOwnerStateStoredCodeAndAddress() {
        launch()
        compose.onNodeWithText("Device Owner: NOT SET").assertExists()
        compose.onNodeWithText(DeviceStore.ensureAndLoad(app).code).assertExists()
        compose.onNodeWithText("Control address: http://${localIpAddress() ?: "?"}:44821").assertExists()
    }

    @Test fun idAndCodeAreMadeOnceAndKeptAcrossRename() = runBlocking {
        val first = DeviceStore.load(app)
        // The id is 12 chars of lowercase letters and digits without i, l, o, 0 and 1; the code is
        // six digits.
        assertTrue(first.id.matches(Regex("[a-hj-km-np-z2-9]{12}")) && first.code.matches(Regex("\\d{6}")))
        DeviceStore.rename(app, "Kid")
        // Comparing with a copy that differs only in name shows that id, code and every other
        // field stayed the same.
        assertEquals(first.copy(name = "Kid"), DeviceStore.load(app))
    }

    @Test fun doneSavesTrimmedNameAndBlankKeepsTheOne() {
        runBlocking { DeviceStore.rename(app, "Tom") }
        launch()
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("  Ann ")
        field.performImeAction()
        // The name is trimmed, so "  Ann " is saved as "Ann".
        compose.waitUntil { savedName() == "Ann" }
        field.performTextReplacement("   ")
        field.performImeAction()
        // After "Ann" was saved, a blank entry is expected to leave the stored name as "Tom", the
        // name set before launch.
        compose.waitUntil { savedName() == "Tom" }
    }

    @Test fun copyPutsCodeOnClipboard() {
        launch()
        click("Copy")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(DeviceStore.ensureAndLoad(app).code, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun deviceOwnerShowsActiveAndRevokes() {
        val admin = ComponentName(app, LockAdminReceiver::class.java)
        // Checks that the manifest declares the receiver with the device_admin metadata that
        // device owner setup needs.
        val receiver = app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals(R.xml.device_admin, receiver.metaData.getInt("android.app.device_admin"))
        // The shadow makes the app device owner without any provisioning.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        launch()
        compose.onNodeWithText("Device Owner: ACTIVE").assertExists()
        click("Revoke device owner (parent only)")
        assertEquals("Device owner revoked", ShadowToast.getTextOfLatestToast())
    }

    @Test fun grantLocationAsksForFineAndCoarseThenToasts() {
        val scenario = launch()
        click("Grant location (needed to see device on map)")
        // onActivity runs on the main thread. Robolectric shows no permission dialog, so the test
        // passes a grant of both permissions back itself.
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                request.requestedPermissions.toList())
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        }
        compose.waitForIdle()
        assertEquals("Location permission updated", ShadowToast.getTextOfLatestToast())
    }

    @Test fun exemptFromBatterySaverRequestsItForThisPackage() {
        launch()
        click("Exempt from battery saver (recommended)")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        // The request names this app's own package as a package: URI.
        assertEquals("package:com.velrera.child", intent.dataString)
    }

    @Test fun newerChildVersionShowsCardAndDownloadOpensPage() = withVersion(2, "2.0.0") {
        launch()
        // Waits up to 10 seconds because the update check runs in the background after launch.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Update available: v2.0.0").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Faster sync").assertExists()
        click("Download")
        assertEquals(UpdateChecker.downloadPageUrl, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun currentVersionShowsNoCard() = withVersion(1, "1.0.0") {
        // Checks the checker itself first: an equal version code yields null, so the screen has no
        // card to show.
        assertNull(runBlocking { UpdateChecker.check(1, "child") })
        launch()
        compose.onNodeWithText("Device Owner: NOT SET").assertExists()
        compose.onNodeWithText("Update available", substring = true).assertDoesNotExist()
    }

    /** The update-site stand-in (stubs/update_site.py) serves this file while the block runs. */
    private fun withVersion(code: Int, name: String, block: () -> Unit) {
        // Relative path, resolved against the test run's working directory.
        val file = File("target/site/version.json")
        file.writeText("""{"child":{"versionCode":$code,"versionName":"$name","notes":"Faster sync"}}""")
        try {
            block()
        } finally {
            // Deleted even when the block fails, so no version file is left for the next test.
            file.delete()
        }
    }
}
