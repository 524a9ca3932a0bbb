/*
 * Holds a response's numeric status code together with its body text.
 */
package com.velrera.core

class ClientResult(val status: Int, val body: String)
