package com.velrera.core

import androidx.datastore.preferences.core.stringPreferencesKey

/** The keys of the "fl_data" DataStore. */
object Keys {
    val DEV_ID = stringPreferencesKey("dev_id")
    val DEV_NAME = stringPreferencesKey("dev_name")
    val DEV_CODE = stringPreferencesKey("dev_code")
    /** The guard's policy, as Policy.toJsonString(). */
    val POLICY = stringPreferencesKey("policy")
}
