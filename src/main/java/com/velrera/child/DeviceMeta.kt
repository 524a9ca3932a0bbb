package com.velrera.child

import com.velrera.core.Auth

data class DeviceMeta(
    val id: String,   // random device id
    val name: String, // editable label
    val code: String  // 6-digit code
) {
    /**
     * Derived on each read, so it follows the current id and code.
     */
    val secret: String get() = Auth.secret(id, code)
}
