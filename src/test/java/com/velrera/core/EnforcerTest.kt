/*
 * Robolectric tests for bedtime windows, for when enforcement turns on, for which packages
 * Enforcer chooses to suspend, and for how UsageTracker turns usage events into minutes. Times are
 * built from the start of the current day, so each case stays within one calendar day.
 */
package com.velrera.core

import android.app.Application
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnforcerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val day = startOfDayMs(System.currentTimeMillis())
    /**
     * Milliseconds since the epoch for a wall time today, for example at(6, 59) is day + 419 *
     * 60000.
     */
    private fun at(hour: Int, minute: Int = 0) = day + (hour * 60 + minute) * 60_000L

    /**
     * Installs three packages and registers com.home as the home launcher. The suspension test
     * relies on com.home never being picked, even in allowlist mode or quick pause.
     */
    @Before fun installApps() {
        val pm = shadowOf(app.packageManager)
        listOf("com.game", "com.books", "com.home").forEach { pkg ->
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_INSTALLED }
            })
        }
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.home"; name = "Home" } }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
    }

    @Test fun bedtimeWrapsPastMidnight() {
        // Start 1320 is after end 420, so the window wraps midnight. 23:00 (1380) and 6:59 (419)
        // are inside, while 7:00 is outside because the end is exclusive.
        val night = Policy(bedtimeStartMin = 22 * 60, bedtimeEndMin = 7 * 60)
        assertTrue(inBedtime(night, at(23), day))
        assertTrue(inBedtime(night, at(6, 59), day))
        assertFalse(inBedtime(night, at(7), day))
        assertFalse(inBedtime(night, at(21, 59), day))
        // A window that does not wrap, also ending exclusively at 14:00.
        val nap = Policy(bedtimeStartMin = 13 * 60, bedtimeEndMin = 14 * 60)
        assertTrue(inBedtime(nap, at(13), day))
        assertFalse(inBedtime(nap, at(14), day))
    }

    @Test fun limitIsReachedAtEqualityAndGraceHoldsEverything() {
        val limit = Policy(screenTimeLimitMin = 60, bedtimeEnabled = false)
        // The limit counts as reached when used minutes equal it, so 60 of 60 enforces and 59 does
        // not.
        assertTrue(Enforcer.enforcementActive(limit, 60, at(12)))
        assertFalse(Enforcer.enforcementActive(limit, 59, at(12)))
        assertFalse(Enforcer.enforcementActive(limit.copy(limitAppsEnabled = false), 90, at(12)))
        // A default Policy enforces at 23:00 even with zero usage, which the test expects to come
        // from its default bedtime.
        assertTrue(Enforcer.enforcementActive(Policy(), 0, at(23)))
        // Grace until 23:30 suspends enforcement at 23:00, even with 600 minutes used.
        assertFalse(Enforcer.enforcementActive(Policy(graceUntilMs = at(23, 30)), 600, at(23)))
    }

    @Test fun modesQuickPauseAndNeverSuspended() {
        // com.game is in both lists, so the mode alone decides its fate. With 5 of 1 minute used,
        // blocklist mode suspends only com.game, while allowlist mode suspends everything not
        // allowed except the launcher.
        val over = Policy(screenTimeLimitMin = 1, bedtimeEnabled = false, blocked = setOf("com.game"), allowed = setOf("com.game"))
        assertEquals(setOf("com.game"), Enforcer.desiredSuspended(app, over, 5, at(12)))
        assertEquals(setOf("com.books"), Enforcer.desiredSuspended(app, over.copy(mode = Mode.ALLOWLIST), 5, at(12)))
        assertEquals(emptySet<String>(), Enforcer.desiredSuspended(app, over, 0, at(12)))
        // Quick pause suspends at zero usage and ignores the allowlist, taking com.game too, but
        // still spares com.home.
        assertEquals(setOf("com.game", "com.books"), Enforcer.desiredSuspended(app, over.copy(quickPause = true), 0, at(12)))
    }

    @Test fun usageEventsBecomeScreenAndPerAppMinutes() {
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val min = 60_000L
        // The screen is interactive from minute 0 to 50 and again from 100 to the window end at
        // 120, so screen time is 50 + 20 = 70.
        usm.addEvent("android", day, Event.SCREEN_INTERACTIVE)
        usm.addEvent("com.game", day, Event.ACTIVITY_RESUMED)
        usm.addEvent("com.game", day + 30 * min, Event.ACTIVITY_PAUSED)
        // com.books is resumed at minute 40 and never paused, so it is counted up to the window
        // end: 120 - 40 = 80, even though the screen turned off in between.
        usm.addEvent("com.books", day + 40 * min, Event.ACTIVITY_RESUMED)
        usm.addEvent("android", day + 50 * min, Event.SCREEN_NON_INTERACTIVE)
        usm.addEvent("android", day + 100 * min, Event.SCREEN_INTERACTIVE)
        val snapshot = UsageTracker(app).daily(day, day + 120 * min)
        assertEquals(70, snapshot.screenMinutes)
        assertEquals(mapOf("com.game" to 30L, "com.books" to 80L), snapshot.perAppMinutes)
        // Without screen events the apps' foreground time stands in.
        assertEquals(10, UsageTracker(app).daily(day + 40 * min, day + 50 * min).screenMinutes)
    }
}
