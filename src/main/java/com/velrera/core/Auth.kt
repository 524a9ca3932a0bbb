package com.velrera.core

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The device secret and the minute-bound bearer token that the parent sends with each call. */
object Auth {
    /** Derived from the device id and the pairing code, which both sides know. */
    fun secret(id: String, code: String): String = hmac(code, "device:$id")

    /** The token for one minute since the epoch (milliseconds / 60000). */
    fun token(secret: String, minute: Long): String = hmac(secret, minute.toString())

    /** True only for "Bearer " plus the token of a minute within [Config.AUTH_TTL_MIN] of now. */
    fun valid(secret: String, authorization: String?, nowMs: Long): Boolean {
        if (authorization == null || !authorization.startsWith("Bearer ")) return false
        val given = authorization.removePrefix("Bearer ").toByteArray()
        val now = nowMs / 60000L
        return (now - Config.AUTH_TTL_MIN..now + Config.AUTH_TTL_MIN).any {
            MessageDigest.isEqual(token(secret, it).toByteArray(), given)
        }
    }

    private fun hmac(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
