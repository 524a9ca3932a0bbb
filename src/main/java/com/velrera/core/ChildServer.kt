/*
 * Runs a small HTTP API that handles one request per connection. A daemon thread accepts
 * connections and hands each one to a pool of eight threads, and each of those threads reads the
 * request, dispatches it, writes the response and closes the socket. The handshake path is open to
 * any caller. Every other /api/v1/ path must first pass checkAuth against the current secret, and
 * is then routed by method and path to the ChildApiHandler. Handler results are sent as JSON, or
 * as PNG when a result is a ByteArray, and every error is returned as a JSON body.
 */
package com.velrera.core

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import org.json.JSONObject

/** A small threaded HTTP server, one short-lived request per connection. */
class ChildServer(
    private val secret: () -> String,
    private val handler: ChildApiHandler,
) {
    /**
     * start writes this field and stop clears it, and the two may run on different threads.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null
    /**
     * At most eight requests run at once, and further connections wait in the pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(8)

    fun start(port: Int) {
        val socket = ServerSocket(port)
        serverSocket = socket
        Thread {
            while (!socket.isClosed) {
                val client: Socket = try {
                    socket.accept()
                } catch (_: IOException) {
                    // When stop closes the listening socket, accept throws here, and that ends the
                    // loop.
                    break
                }
                pool.execute {
                    try {
                        // A read that stalls for 30 seconds throws, so a silent client releases
                        // its pool thread and its socket is closed in finally.
                        client.soTimeout = 30_000
                        serve(client.getInputStream(), client.getOutputStream())
                    } catch (_: Exception) {
                        // Connection errors are per-request; drop and move on.
                    } finally {
                        try {
                            client.close()
                        } catch (_: Exception) {
                        }
                    }
                }
            }
        }.apply {
            isDaemon = true
            name = "child-server"
        }.start()
    }

    fun stop() {
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        pool.shutdownNow()
    }

    private fun serve(input: InputStream, output: OutputStream) {
        // The three values are the status code, the content type and the body bytes, and every
        // branch below yields all three.
        val (code, ct, body) = try {
            val req = Http.readRequest(input)
            val result = when {
                // This path is matched before the prefix rule, so it never reaches checkAuth.
                req.path == "/api/v1/handshake" -> handler.handshake()
                req.path.startsWith("/api/v1/") -> {
                    checkAuth(req)
                    route(req)
                }
                else -> throw HttpException(404, "not found")
            } ?: throw HttpException(404, "not found")
            // Any result that is not a ByteArray is sent as its toString text, so a JSONObject
            // goes out as its JSON.
            when (result) {
                is ByteArray -> Triple(200, "image/png", result)
                else -> Triple(200, "application/json", result.toString().toByteArray(Charsets.UTF_8))
            }
        } catch (e: HttpException) {
            Triple(
                e.code,
                "application/json",
                JSONObject().put("error", e.message ?: "error").toString().toByteArray(Charsets.UTF_8)
            )
        } catch (e: Exception) {
            // Any other failure, including a JSON body that does not parse, becomes a 500 response
            // carrying the exception's message.
            Triple(
                500,
                "application/json",
                JSONObject().put("error", e.message ?: "internal error").toString().toByteArray(Charsets.UTF_8)
            )
        }
        // If the peer has already gone away, the caller's finally still closes the socket.
        try {
            Http.writeResponse(output, code, ct, body)
        } catch (_: Exception) {
            // Peer may have gone away.
        }
    }

    /**
     * Only one exact method and path pair matches each branch, so a GET to /api/v1/policy falls
     * through to a 404.
     */
    private fun route(req: HttpRequest): Any? = when {
        req.method == "GET" && req.path == "/api/v1/status" -> handler.status()
        req.method == "GET" && req.path == "/api/v1/apps" -> handler.apps()
        // A missing query parameter reaches the handler as an empty string, never as null.
        req.method == "GET" && req.path == "/api/v1/usage" -> handler.usage(req.query["day"].orEmpty())
        req.method == "GET" && req.path == "/api/v1/icon" -> handler.icon(req.query["pkg"].orEmpty())
        req.method == "POST" && req.path == "/api/v1/policy" ->
            handler.setPolicy(JSONObject(req.body.toString(Charsets.UTF_8)))
        req.method == "POST" && req.path == "/api/v1/action" -> {
            val j = JSONObject(req.body.toString(Charsets.UTF_8))
            // If the JSON has no "action" key, optString passes an empty string.
            handler.action(j.optString("action"), j)
        }
        req.method == "POST" && req.path == "/api/v1/toggleApp" -> {
            val j = JSONObject(req.body.toString(Charsets.UTF_8))
            // If "suspended" is missing, optBoolean passes false.
            handler.toggleApp(j.optString("pkg"), j.optBoolean("suspended"))
        }
        else -> throw HttpException(404, "not found")
    }

    private fun checkAuth(req: HttpRequest) {
        // secret() is read on every request, so a changed secret applies from the next call, and
        // the current time is passed along for the check.
        if (!Auth.valid(secret(), req.headers["authorization"], System.currentTimeMillis())) {
            throw HttpException(401, "unauthorized")
        }
    }
}
