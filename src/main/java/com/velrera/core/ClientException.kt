/*
 * An exception that carries a numeric code alongside its message.
 */
package com.velrera.core

class ClientException(message: String, val code: Int) : Exception(message)
