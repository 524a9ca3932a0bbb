/*
 * Holds one day's totals: screen-on minutes and foreground minutes per package.
 */
package com.velrera.core

data class UsageSnapshot(
    val dayStartMs: Long,
    val screenMinutes: Int,
    val perAppMinutes: Map<String, Long>
)
