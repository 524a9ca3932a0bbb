/*
 * Lets a parent find children on the local network by UDP broadcast. A child's Beacon sends the
 * text "prefix|id|name" to the broadcast address on DISCOVERY_PORT every four seconds. The
 * parent's Scanner binds that port, splits each datagram on "|" and passes the name, the id and
 * the sender's host to onFound. Each side runs its loop on one daemon thread. stop clears running
 * and closes the socket. A loop also ends once sock points at a newer socket, so an older thread
 * quits after a later start has replaced it.
 */
package com.velrera.core

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

object Discovery {

    /** Child side: broadcasts its name + deviceId every four seconds. */
    class Beacon(
        private val nameProvider: () -> String,
        private val idProvider: () -> String,
    ) {
        /**
         * Both fields are read by the worker thread and written from callers' threads, so they are
         * volatile.
         */
        @Volatile private var running = false
        @Volatile private var sock: DatagramSocket? = null

        fun start() {
            // A second start while the beacon is running does nothing.
            if (running) return
            running = true
            Thread {
                try {
                    val s = DatagramSocket().apply { broadcast = true }
                    sock = s
                    // A start() soon after stop() replaces sock, and this thread then ends.
                    while (running && sock === s) {
                        // Both providers are called on every round, so a new name or id shows up
                        // in the next beacon.
                        val name = nameProvider()
                        val msg = "${Config.BEACON_PREFIX}|${idProvider()}|$name"
                        try {
                            val data = msg.toByteArray(Charsets.UTF_8)
                            val pkt = DatagramPacket(
                                data,
                                data.size,
                                InetAddress.getByName("255.255.255.255"),
                                Config.DISCOVERY_PORT,
                            )
                            // A failed send is skipped, and the loop tries again after the sleep.
                            s.send(pkt)
                        } catch (_: Exception) {
                        }
                        // After stop, the thread may sleep for up to four seconds before it sees
                        // the loop condition fail.
                        Thread.sleep(4000)
                    }
                    // Closing a socket that stop has already closed does nothing.
                    s.close()
                } catch (_: Exception) {
                }
            }.apply {
                isDaemon = true
                name = "fl-beacon"
            }.start()
        }

        fun stop() {
            running = false
            try {
                sock?.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Parent side: listens for beacons and reports each discovered child. */
    class Scanner(private val onFound: (name: String, deviceId: String, host: String) -> Unit) {
        @Volatile private var running = false
        @Volatile private var sock: DatagramSocket? = null

        fun start() {
            if (running) return
            running = true
            Thread {
                try {
                    // A failure to bind this port lands in the outer catch below.
                    val s = DatagramSocket(Config.DISCOVERY_PORT).apply { reuseAddress = true }
                    sock = s
                    // A datagram longer than 1024 bytes is cut to fit this buffer.
                    val buf = ByteArray(1024)
                    while (running && sock === s) {
                        // A fresh packet is made each time because receive shrinks a packet's
                        // length to that of the last datagram.
                        val pkt = DatagramPacket(buf, buf.size)
                        try {
                            // This call blocks until stop closes the socket, and the resulting
                            // exception sends control back to the loop test.
                            s.receive(pkt)
                            val msg = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                            val p = msg.split("|")
                            // Datagrams with fewer than three fields or another prefix are dropped
                            // without notice.
                            if (p.size >= 3 && p[0] == Config.BEACON_PREFIX) {
                                val host = pkt.address.hostAddress ?: continue
                                // onFound runs on the scanner thread for every beacon, so the same
                                // child is reported again every four seconds.
                                onFound(p[2], p[1], host)
                            }
                        } catch (_: Exception) {
                        }
                    }
                    s.close()
                } catch (_: Exception) {
                    // The port could not be bound, so a later start() may try again.
                    running = false
                }
            }.apply {
                isDaemon = true
                name = "fl-scanner"
            }.start()
        }

        fun stop() {
            running = false
            try {
                sock?.close()
            } catch (_: Exception) {
            }
        }
    }
}
