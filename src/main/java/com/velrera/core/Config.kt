package com.velrera.core

/** Fixed protocol constants shared by parent and child. */
object Config {
    /**
     * Parent and child must agree on these. The prefix marks beacon datagrams.
     */
    const val DISCOVERY_PORT = 44823
    const val HTTP_PORT = 44821
    const val BEACON_PREFIX = "FLOCK"

    /** Auth timestamp tolerance for the signed Authorization header. */
    const val AUTH_TTL_MIN = 5L

    /** Maximum accepted request body size. */
    const val MAX_BODY = 1 shl 20 // 1 MiB
}
