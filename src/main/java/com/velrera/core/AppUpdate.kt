package com.velrera.core

/** A newer build announced by the update site. */
data class AppUpdate(
    val versionName: String,
    val versionCode: Int,
    val apkPath: String,
    val downloadUrl: String,
    val notes: String,
)
