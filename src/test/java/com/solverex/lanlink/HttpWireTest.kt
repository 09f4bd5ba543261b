/*
 * Exercises HttpWire's request framing and response parsing on in-memory bytes, with no socket
 * involved. Each refusal is checked by the code its LanLinkException carries, which the code
 * helper returns; the helper returns "none" when nothing throws. Requests are checked for rebuilt
 * Host and Content-Length headers and for refused methods, bodies and headers. Responses are
 * checked for framing by Content-Length or by end of stream, and for the size limits passed as
 * maxBody.
 */
package com.solverex.lanlink

import org.junit.Assert.assertEquals
import org.junit.Test

class HttpWireTest {
    private val target = LanTarget("hub.local", 8080, "/orders?t=7")

    /**
     * Turns an expected refusal into a plain string, so each case compares with one assertEquals.
     */
    private fun code(block: () -> Unit): String =
        try {
            block()
            "none"
        } catch (e: LanLinkException) {
            e.code
        }

    /**
     * ISO-8859-1 maps each char to one byte, so tests can write byte-exact responses, including
     * UTF-8 bytes wrapped with String(bytes, ISO_8859_1).
     */
    private fun read(raw: String, maxBody: Int = HttpWire.MAX_BODY_BYTES) =
        HttpWire.readResponse(raw.toByteArray(Charsets.ISO_8859_1).inputStream(), maxBody)

    @Test
    fun framesRequests() {
        // The caller's content-length and Host are dropped. Host comes from the target, and
        // Content-Length counts the body bytes: "ก" is 3 bytes in UTF-8, so 3. X-Table keeps its
        // place, and Connection: close comes last.
        val post = HttpWire.encodeRequest(
            "POST", target, listOf("X-Table" to "7", "content-length" to "99", "Host" to "evil"), "ก".toByteArray(),
        )
        assertEquals(
            "POST /orders?t=7 HTTP/1.1\r\nHost: hub.local:8080\r\nX-Table: 7\r\nContent-Length: 3\r\n" +
                "Connection: close\r\n\r\n" + String("ก".toByteArray(), Charsets.ISO_8859_1),
            String(post, Charsets.ISO_8859_1),
        )
        // Port 80 is left out of Host, and a GET with no body gets no Content-Length.
        val get = HttpWire.encodeRequest("GET", LanTarget("10.0.0.2", 80, "/"), listOf(), null)
        assertEquals("GET / HTTP/1.1\r\nHost: 10.0.0.2\r\nConnection: close\r\n\r\n", String(get))
        // A POST with a null body still states Content-Length: 0.
        val empty = HttpWire.encodeRequest("POST", target, listOf(), null)
        assertEquals(true, String(empty).contains("Content-Length: 0\r\n"))
    }

    @Test
    fun refusesBadRequests() {
        // Only GET and POST pass, and a GET may not carry a body.
        assertEquals("BAD_ARGS", code { HttpWire.encodeRequest("PUT", target, listOf(), null) })
        assertEquals("BAD_ARGS", code { HttpWire.encodeRequest("GET", target, listOf(), byteArrayOf(1)) })
        val big = ByteArray(HttpWire.MAX_BODY_BYTES + 1)
        assertEquals("REQUEST_TOO_LARGE", code { HttpWire.encodeRequest("POST", target, listOf(), big) })
        // The cases cover CR/LF in a value, a space in a name, and a char above 0xFF that
        // ISO-8859-1 cannot hold. The pair's text serves as the assert message.
        for (bad in listOf("X-A" to "1\r\nX-B: 2", "X A" to "1", "X-A" to "\u0101", "Connection" to "a\nb")) {
            assertEquals(bad.toString(), "BAD_ARGS", code { HttpWire.cleanHeaders(listOf(bad)) })
        }
        // One header past MAX_HEADERS is refused even though each header alone is valid.
        assertEquals("BAD_ARGS", code { HttpWire.cleanHeaders(List(HttpWire.MAX_HEADERS + 1) { "X" to "1" }) })
    }

    @Test
    fun readsResponses() {
        // Content-Length 2 limits the body to "ok" and ignores the trailing bytes; the header name
        // matches in any case.
        assertEquals(HttpResult(201, "ok"), read("HTTP/1.1 201 Created\r\ncontent-length: 2\r\n\r\nok and more"))
        // With no Content-Length the body runs to end of stream and is decoded as UTF-8. A missing
        // reason phrase is accepted.
        assertEquals(HttpResult(200, "ข้าว"), read("HTTP/1.0 200\r\n\r\n" + String("ข้าว".toByteArray(), Charsets.ISO_8859_1)))
        // A repeated but equal Content-Length is accepted.
        assertEquals(HttpResult(204, ""), read("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\nContent-Length: 0\r\n\r\n"))
        // A stray CR before the blank line still ends the head.
        assertEquals(HttpResult(200, "x"), read("HTTP/1.1 200 OK\r\nX: a\r\r\n\r\nx"))
    }

    @Test
    fun refusesBadResponses() {
        // All cases use maxBody 4. Over-long bodies, whether declared or read to the end (5
        // bytes), give RESPONSE_TOO_LARGE; every other malformed case gives BAD_RESPONSE.
        val refused = mapOf(
            "" to "BAD_RESPONSE",
            "HTTP/1.1 200 OK\r\nContent-Le" to "BAD_RESPONSE",
            "HTTP/2 200 OK\r\n\r\n" to "BAD_RESPONSE",
            "HTTP/1.1 099 Low\r\n\r\n" to "BAD_RESPONSE",
            "HTTP/1.1 200 OK\r\nno colon\r\n\r\n" to "BAD_RESPONSE",
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" to "BAD_RESPONSE",
            "HTTP/1.1 200 OK\r\nContent-Length: -1\r\n\r\n" to "BAD_RESPONSE",
            "HTTP/1.1 200 OK\r\nContent-Length: 1\r\nContent-Length: 2\r\n\r\nab" to "BAD_RESPONSE",
            "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nab" to "BAD_RESPONSE",
            "HTTP/1.1 200 OK\r\nContent-Length: 9999999999\r\n\r\n" to "RESPONSE_TOO_LARGE",
            "HTTP/1.1 200 OK\r\n\r\n12345" to "RESPONSE_TOO_LARGE",
        )
        for ((raw, expected) in refused) assertEquals(raw, expected, code { read(raw, maxBody = 4) })
        // A head that grows past MAX_HEAD_BYTES without its blank line is refused rather than read
        // on.
        assertEquals("BAD_RESPONSE", code { read("HTTP/1.1 200 OK\r\nX: " + "a".repeat(HttpWire.MAX_HEAD_BYTES)) })
    }
}
