/*
 * Keeps the child device's identity (id, label and pairing code) in a preferences DataStore and
 * creates it on first use. load reads one snapshot and, when the id or code is missing, generates
 * both and saves them, so callers get a complete identity afterwards. metaFlow observes changes
 * without generating anything, and rename changes only the label.
 */
package com.velrera.child

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.velrera.core.Keys
import com.velrera.core.flData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

object DeviceStore {
    // Id and code feed the device secret, so they come from a secure source
    private val random = SecureRandom().asKotlinRandom()

    suspend fun load(context: Context): DeviceMeta {
        val prefs = context.flData.data.first()
        val id    = prefs[Keys.DEV_ID]
        val name  = prefs[Keys.DEV_NAME] ?: "Child's Phone"
        val code  = prefs[Keys.DEV_CODE]
        // An id stored without a code, or the reverse, counts as incomplete, so both are replaced
        // and the stored id changes.
        if (id != null && code != null) {
            return DeviceMeta(id, name, code)
        }
        // No complete identity stored yet: generate one and persist it
        return save(context, DeviceMeta(genId(), name, genCode()))
    }

    fun ensureAndLoad(context: Context): DeviceMeta = runBlocking {
        load(context)
    }

    suspend fun save(context: Context, meta: DeviceMeta): DeviceMeta {
        context.flData.edit {
            it[Keys.DEV_ID]   = meta.id
            it[Keys.DEV_NAME] = meta.name
            it[Keys.DEV_CODE] = meta.code
        }
        return meta
    }

    fun metaFlow(context: Context): Flow<DeviceMeta> =
        context.flData.data.map {
            DeviceMeta(
                it[Keys.DEV_ID]   ?: "unknown",
                it[Keys.DEV_NAME] ?: "Child's Phone",
                it[Keys.DEV_CODE] ?: "000000"
            )
        }

    suspend fun rename(context: Context, name: String) {
        context.flData.edit { it[Keys.DEV_NAME] = name }
    }

    /**
     * Builds 12 characters from a 31-symbol alphabet that leaves out i, l, o, 0 and 1.
     */
    private fun genId(): String = buildString {
        val chars = "abcdefghjkmnpqrstuvwxyz23456789"
        repeat(12) { append(chars[random.nextInt(chars.length)]) }
    }

    /**
     * The result is zero-padded to six digits, so 4821 becomes "004821".
     */
    private fun genCode(): String = random.nextInt(0, 1_000_000).toString().padStart(6, '0')
}
