/*
 * Unit tests for the core pieces: minute-based bearer tokens from Auth, raw HTTP request parsing
 * in Http, and Policy serialization to and from JSON, including the fallback for an unknown mode.
 */
package com.velrera.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest {
    @Test fun authAcceptsTokensWithinTheToleranceOfThisSecretOnly() {
        val secret = Auth.secret("abcdefghjkmn", "123456")
        val now = System.currentTimeMillis()
        // Tokens are keyed by whole minutes since the epoch. The token for minute and the one
        // exactly AUTH_TTL_MIN minutes earlier must pass, and one minute older must fail, so the
        // tolerance is inclusive.
        val minute = now / 60000L
        assertTrue(Auth.valid(secret, "Bearer ${Auth.token(secret, minute)}", now))
        assertTrue(Auth.valid(secret, "Bearer ${Auth.token(secret, minute - Config.AUTH_TTL_MIN)}", now))
        assertFalse(Auth.valid(secret, "Bearer ${Auth.token(secret, minute - Config.AUTH_TTL_MIN - 1)}", now))
        val other = Auth.secret("abcdefghjkmn", "654321")
        assertFalse(Auth.valid(secret, "Bearer ${Auth.token(other, minute)}", now))
        // The raw token without the "Bearer " prefix is refused, as is a missing header.
        assertFalse(Auth.valid(secret, Auth.token(secret, minute), now))
        assertFalse(Auth.valid(secret, null, now))
    }

    private fun read(text: String) = Http.readRequest(text.byteInputStream())

    @Test fun httpReadsQueryHeadersAndBody() {
        // Content-Length is 4, so only "body" is read and "EXTRA" is left in the stream. The query
        // value a%20b must come back percent-decoded, and header names are looked up in lower
        // case.
        val req = read("POST /api/v1/usage?day=2026-12-01&q=a%20b HTTP/1.1\r\nAuthorization: Bearer t\r\n" +
            "Content-Length: 4\r\n\r\nbodyEXTRA")
        assertEquals("POST", req.method)
        assertEquals("/api/v1/usage", req.path)
        assertEquals(mapOf("day" to "2026-12-01", "q" to "a b"), req.query)
        assertEquals("Bearer t", req.headers["authorization"])
        assertEquals("body", req.body.toString(Charsets.UTF_8))
    }

    @Test fun httpRefusesOversizedBodyAndMalformedRequestLine() {
        // The body is absent here, so the 413 must come from the declared length alone, which is
        // one byte over MAX_BODY.
        val big = runCatching { read("POST /x HTTP/1.1\r\nContent-Length: ${Config.MAX_BODY + 1}\r\n\r\n") }
        assertEquals(413, (big.exceptionOrNull() as HttpException).code)
        // A request line without a method, path and version is rejected with 400.
        val bad = runCatching { read("GARBAGE\r\n\r\n") }
        assertEquals(400, (bad.exceptionOrNull() as HttpException).code)
    }

    @Test fun policySurvivesJsonAndUnknownModeReadsAsBlocklist() {
        val policy = Policy(screenTimeLimitMin = 45, mode = Mode.ALLOWLIST, allowed = setOf("a.b"), blocked = setOf("c.d"),
            quickPause = true, graceUntilMs = 99L, bedtimeStartMin = 1200)
        // Every field set here must survive toJsonString followed by fromString, as checked by
        // data equality.
        assertEquals(policy, Policy.fromString(policy.toJsonString()))
        // An unrecognized mode string does not throw; it falls back to BLOCKLIST.
        assertEquals(Mode.BLOCKLIST, Policy.fromJson(JSONObject().put("mode", "SOMETIMES")).mode)
    }
}
