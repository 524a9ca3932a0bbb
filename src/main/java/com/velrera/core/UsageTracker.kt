/*
 * Rebuilds screen-on time and per-package foreground time by replaying UsageStatsManager events
 * from a day start up to now. A single pass keeps one open foreground app and one open screen-on
 * span. Each is closed on its ending event, or at nowMs if still open. The totals are then
 * converted from milliseconds to whole minutes.
 */
package com.velrera.core

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

class UsageTracker(private val context: Context) {

    private val usm get() = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

    fun today(nowMs: Long = System.currentTimeMillis()): UsageSnapshot =
        daily(startOfDayMs(nowMs), nowMs)

    fun daily(dayStartMs: Long, nowMs: Long = System.currentTimeMillis()): UsageSnapshot {
        val perApp = mutableMapOf<String, Long>()
        // The start is clamped to nowMs, so a future day start queries an empty window instead of
        // an inverted one.
        val events = usm.queryEvents(dayStartMs.coerceAtMost(nowMs), nowMs)
        val evt = UsageEvents.Event()
        var foreground: String? = null
        var fgStart = 0L
        var screenOn = false
        var screenOnTotal = 0L
        var screenOnStart = 0L
        var hasScreenEvents = false

        // Adds the open app's elapsed time to its total, with negative gaps counted as zero. It
        // does nothing when no app is open.
        fun closeFg(t: Long) {
            val fg = foreground ?: return
            perApp[fg] = (perApp[fg] ?: 0L) + (t - fgStart).coerceAtLeast(0)
            foreground = null
        }

        while (events.getNextEvent(evt)) {
            when (evt.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    // A resume closes any still-open app first, so a missing pause never lets two
                    // apps accumulate time at once.
                    closeFg(evt.timeStamp)
                    foreground = evt.packageName
                    fgStart = evt.timeStamp
                }
                UsageEvents.Event.ACTIVITY_PAUSED -> closeFg(evt.timeStamp)
                UsageEvents.Event.SCREEN_INTERACTIVE -> {
                    if (!screenOn) {
                        screenOn = true
                        screenOnStart = evt.timeStamp
                    }
                    hasScreenEvents = true
                }
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> {
                    if (screenOn) {
                        screenOnTotal += (evt.timeStamp - screenOnStart).coerceAtLeast(0)
                        screenOn = false
                    }
                    hasScreenEvents = true
                }
            }
        }
        if (screenOn) {
            screenOnTotal += (nowMs - screenOnStart).coerceAtLeast(0)
        }
        closeFg(nowMs)

        // Without any screen on/off events, fall back to the summed per-app foreground time.
        val screenMs = if (hasScreenEvents) screenOnTotal else perApp.values.sum()

        return UsageSnapshot(
            dayStartMs = dayStartMs,
            screenMinutes = (screenMs / 60000L).toInt(),
            perAppMinutes = perApp.mapValues { it.value / 60000L }
        )
    }
}
