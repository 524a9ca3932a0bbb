/*
 * Holds the parental-control settings as an immutable value and converts it to and from one JSON
 * object. toJson writes every field, with mode stored by name and the package sets as arrays.
 * fromJson reads each key with the same defaults as the constructor, so missing keys get default
 * values. fromString accepts null, blank or malformed text and returns a default Policy in those
 * cases.
 */
package com.velrera.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * The settable configuration of the parental-control system, serializable as one JSON blob.
 */
data class Policy(
  val screenTimeLimitMin: Int = 180,
  val limitAppsEnabled: Boolean = true,
  val bedtimeEnabled: Boolean = true,
  val bedtimeStartMin: Int = 22 * 60,
  val bedtimeEndMin: Int = 7 * 60,
  val mode: Mode = Mode.BLOCKLIST,
  val blocked: Set<String> = emptySet(),
  val allowed: Set<String> = emptySet(),
  val blockScreenshots: Boolean = true,
  val blockUninstall: Boolean = true,
  val quickPause: Boolean = false,
  val graceUntilMs: Long = 0L,
) {
  /** Serialize to JSON. */
  fun toJson(): JSONObject = JSONObject().apply {
    put("screenTimeLimitMin", screenTimeLimitMin)
    put("limitAppsEnabled", limitAppsEnabled)
    put("bedtimeEnabled", bedtimeEnabled)
    // Bedtime bounds are minutes after midnight, so the default 22 * 60 = 1320 is 22:00 and 7 * 60
    // = 420 is 07:00.
    put("bedtimeStartMin", bedtimeStartMin)
    put("bedtimeEndMin", bedtimeEndMin)
    put("mode", mode.name)
    put("blocked", JSONArray(blocked.toList()))
    put("allowed", JSONArray(allowed.toList()))
    put("blockScreenshots", blockScreenshots)
    put("blockUninstall", blockUninstall)
    put("quickPause", quickPause)
    put("graceUntilMs", graceUntilMs)
  }

  fun toJsonString(): String = toJson().toString()

  companion object {
    private fun JSONObject.fromJsonSet(key: String): Set<String> {
      // A missing or non-array key gives an empty set, and duplicate entries collapse into one.
      val arr = optJSONArray(key) ?: JSONArray()
      val set = mutableSetOf<String>()
      for (i in 0 until arr.length()) {
        set += arr.getString(i)
      }
      return set
    }

    /**
     * Deserialize from JSON. Any unrecognized mode value coerces to BLOCKLIST.
     */
    fun fromJson(o: JSONObject): Policy {
      return Policy(
        screenTimeLimitMin = o.optInt("screenTimeLimitMin", 180),
        limitAppsEnabled = o.optBoolean("limitAppsEnabled", true),
        bedtimeEnabled = o.optBoolean("bedtimeEnabled", true),
        bedtimeStartMin = o.optInt("bedtimeStartMin", 22 * 60),
        bedtimeEndMin = o.optInt("bedtimeEndMin", 7 * 60),
        mode = Mode.from(o.optString("mode")),
        blocked = o.fromJsonSet("blocked"),
        allowed = o.fromJsonSet("allowed"),
        blockScreenshots = o.optBoolean("blockScreenshots", true),
        blockUninstall = o.optBoolean("blockUninstall", true),
        quickPause = o.optBoolean("quickPause", false),
        graceUntilMs = o.optLong("graceUntilMs", 0L),
      )
    }

    fun fromString(s: String?): Policy = if (s.isNullOrBlank()) Policy() else {
      try {
        fromJson(JSONObject(s))
      } catch (e: Exception) {
        Policy()
      }
    }
  }
}
