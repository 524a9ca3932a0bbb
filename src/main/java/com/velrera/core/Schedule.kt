package com.velrera.core

import java.util.Calendar

/** Local midnight of the day that holds nowMs. */
fun startOfDayMs(nowMs: Long): Long = Calendar.getInstance().run {
    timeInMillis = nowMs
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    timeInMillis
}

/** Minute of day in [start, end), wrapping past midnight when start > end. */
fun inBedtime(policy: Policy, nowMs: Long, dayStartMs: Long): Boolean {
    val minute = ((nowMs - dayStartMs) / 60000L).toInt()
    val start = policy.bedtimeStartMin
    val end = policy.bedtimeEndMin
    return if (start <= end) minute in start until end else minute >= start || minute < end
}
