package com.velrera.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** App-wide preferences DataStore. */
val Context.flData: DataStore<Preferences> by preferencesDataStore(name = "fl_data")
