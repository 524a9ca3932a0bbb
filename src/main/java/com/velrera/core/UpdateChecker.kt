/*
 * Fetches a JSON version manifest over HTTP on the IO dispatcher and reports a newer build for the
 * given flavor, or null. The manifest is keyed by flavor, and each entry supplies a versionCode
 * that is compared with the caller's. Each entry may also give a name, an apk path and notes; a
 * built-in default is used for any of these that is absent.
 */
package com.velrera.core

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object UpdateChecker {
    const val SITE_BASE = "https://updates.example"
    const val MANIFEST_URL = "$SITE_BASE/version.json"

    val downloadPageUrl: String
        get() = "$SITE_BASE/download"

    suspend fun check(currentVersionCode: Int, flavor: String): AppUpdate? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 8000
            }
            // Returns null on a non-200 status, a missing flavor entry, a remote code not strictly
            // greater, or any exception. The connection is disconnected in every case.
            if (conn.responseCode != 200) return@withContext null
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val node = json.optJSONObject(flavor) ?: return@withContext null
            val remoteCode = node.optInt("versionCode", 0)
            if (remoteCode > currentVersionCode) {
                val apkPath = node.optString("apk", "/apk/VelreRa-$flavor.apk")
                AppUpdate(
                    versionName = node.optString("versionName", "1.0.0"),
                    versionCode = remoteCode,
                    apkPath = apkPath,
                    downloadUrl = "$SITE_BASE$apkPath",
                    notes = node.optString("notes", "")
                )
            } else null
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }
}
