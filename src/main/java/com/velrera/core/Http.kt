/*
 * Reads one HTTP/1.1 request from a stream and writes one response. readRequest reads the request
 * line, then header lines up to a blank line, then exactly Content-Length body bytes. It rejects
 * any malformed part with an HttpException that carries the status the caller should answer.
 * writeResponse always sends Connection: close, so there is one request per connection.
 */
package com.velrera.core

import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder

/** One parsed request: the path without its query, header names in lower case. */
class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
)

/**
 * code is the HTTP status to answer with, such as 400, 404 or 413.
 */
class HttpException(val code: Int, message: String) : Exception(message)

/** HTTP/1.1, one request a connection; the body is read by Content-Length. */
object Http {
    fun readRequest(input: InputStream): HttpRequest {
        val inp = input.buffered()
        // The request line must split into exactly three parts, such as "GET /api/v1/status
        // HTTP/1.1". A target that contains a space fails this check.
        val parts = readLine(inp)?.split(" ")
        if (parts == null || parts.size != 3 || !parts[2].startsWith("HTTP/")) throw HttpException(400, "bad request")
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(inp) ?: throw HttpException(400, "bad request")
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Rejects a line with no colon, and also a line that starts with one, which would have
            // an empty name.
            if (colon <= 0) throw HttpException(400, "bad header")
            headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // A missing or non-numeric length reads as 0, and a negative one is read as 0 bytes below.
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        if (length > Config.MAX_BODY) throw HttpException(413, "body too large")
        val body = inp.readNBytes(length.coerceAtLeast(0))
        // readNBytes returns fewer bytes only when the stream ends early.
        if (body.size < length) throw HttpException(400, "body cut short")
        // For example, "?day=x&flag" gives {day=x, flag=""}. When a name repeats, associate keeps
        // the last value.
        val query = parts[1].substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        return HttpRequest(parts[0], parts[1].substringBefore('?'), query, headers, body)
    }

    fun writeResponse(output: OutputStream, code: Int, contentType: String, body: ByteArray) {
        // The reason phrase is only ever OK or Error.
        val head = "HTTP/1.1 $code ${if (code in 200..299) "OK" else "Error"}\r\n" +
            "Content-Type: $contentType\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        output.write(head.toByteArray(Charsets.ISO_8859_1))
        output.write(body)
        output.flush()
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    /**
     * Reads one byte at a time and maps each byte to one char. It strips a trailing CR, and
     * returns null only when the stream ends before any byte of the line.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }
}
