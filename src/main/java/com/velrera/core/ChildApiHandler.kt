package com.velrera.core

import org.json.JSONObject

/**
 * What ChildServer calls for each /api/v1 path. A null result answers 404, a ByteArray is sent
 * as PNG, anything else as its JSON text; an HttpException answers its code.
 */
interface ChildApiHandler {
    fun handshake(): Any?
    fun status(): Any?
    fun apps(): Any?
    fun usage(day: String): Any?
    fun icon(pkg: String): Any?
    fun setPolicy(json: JSONObject): Any?
    fun action(action: String, json: JSONObject): Any?
    fun toggleApp(pkg: String, suspended: Boolean): Any?
}
