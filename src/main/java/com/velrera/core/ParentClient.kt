/*
 * Sends blocking HTTP requests over plain http to host:port, adding a bearer token built from the
 * secret and the current minute. request passes its arguments to requestBytes and decodes the
 * returned bytes as a String. requestBytes opens the connection, writes an optional JSON body and
 * reads the response. A non-2xx status becomes ClientException carrying that status, and any other
 * failure becomes ClientException with code 0.
 */
package com.velrera.core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tiny HTTP client. Adds a time-based auth token to each request.
 * Blocking calls — invoke from an IO coroutine.
 */
object ParentClient {
  fun request(host: String, port: Int, secret: String, method: String, path: String,
              body: ByteArray? = null, timeoutMs: Int = 15000): ClientResult {
    val (code, bytes) = requestBytes(host, port, secret, method, path, body, timeoutMs)
    return ClientResult(code, String(bytes))
  }

  fun requestBytes(host: String, port: Int, secret: String, method: String, path: String,
                   body: ByteArray? = null, timeoutMs: Int = 15000): Pair<Int, ByteArray> {
    val url = URL("http://$host:$port$path")
    var conn: HttpURLConnection? = null
    try {
      conn = url.openConnection() as HttpURLConnection
      conn.connectTimeout = 5000
      conn.readTimeout = timeoutMs
      conn.requestMethod = method
      // Token is bound to the current minute
      conn.setRequestProperty("Authorization", "Bearer ${Auth.token(secret, System.currentTimeMillis() / 60000L)}")
      conn.setRequestProperty("Connection", "close")
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Content-Length", body.size.toString())
        conn.outputStream.use { it.write(body) }
      }
      val code = conn.responseCode
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      // errorStream can be null on error statuses, in which case an empty array stands in for the
      // body.
      val responseBytes = stream?.use { it.readBytes() } ?: ByteArray(0)
      if (code !in 200..299) throw ClientException("HTTP $code: ${String(responseBytes)}", code)
      return code to responseBytes
    } catch (e: ClientException) {
      // Rethrown as is so the HTTP status set above is not rewrapped with code 0 by the generic
      // catch below.
      throw e
    } catch (e: Exception) {
      throw ClientException(e.message ?: "connection failed", 0)
    } finally {
      conn?.disconnect()
    }
  }
}
