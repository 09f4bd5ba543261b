/*
 * Builds HTTP/1.1 request bytes and reads back one response from a raw byte stream. encodeRequest
 * checks the method and body, passes caller headers through cleanHeaders, and then adds its own
 * Host, Content-Length (POST only) and Connection: close lines. readResponse calls readHead to
 * read up to the blank line, parses the status and Content-Length, and then reads the body. It
 * uses readExact when a length is given and readToEof otherwise, with a size cap either way.
 * Validation failures are thrown as LanLinkException with a code string.
 */
package com.solverex.lanlink

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream

/**
 * ห่อ HTTP/1.1 bytes บน socket — ตัวนี้แค่ framing.
 *
 * รองรับ: GET/POST + Content-Length. ไม่มี Transfer-Encoding (ปฏิเสธ),
 * chunked, keep-alive (ยิง close ทุกครั้ง).
 */
object HttpWire {
    /**
     * MAX_BODY_BYTES caps the outgoing payload and is the default cap on response bodies.
     * MAX_HEAD_BYTES caps the raw response head, including its closing CRLFCRLF.
     */
    const val MAX_BODY_BYTES = 262144 // 256 KB
    const val MAX_HEAD_BYTES = 16384  // 16 KB
    const val MAX_HEADERS = 64
    const val MAX_HEADER_VALUE = 4096

    /**
     * Header names must be 1–64 token characters. A name such as "X Foo", which has a space,
     * throws instead of being skipped.
     */
    private val TOKEN_RE = Regex("^[A-Za-z0-9!#$%&'*+.^_`|~-]{1,64}$")
    /**
     * These names are compared after lowercasing and are silently dropped, so callers cannot
     * replace the framing lines that encodeRequest writes itself.
     */
    private val RESERVED = setOf(
        "host", "content-length", "connection", "transfer-encoding", "te",
        "upgrade", "keep-alive", "proxy-connection", "expect",
    )

    /** กรอง header ต้องห้าม + กัน CR/LF injection */
    fun cleanHeaders(headers: List<Pair<String, String>>): List<Pair<String, String>> {
        // The count is checked before reserved names are filtered out, so 65 headers throw even if
        // some of them would be dropped.
        if (headers.size > MAX_HEADERS) throw LanLinkException("BAD_ARGS", "หัวเยอะเกินไป")
        val out = ArrayList<Pair<String, String>>(headers.size)
        for ((name, value) in headers) {
            if (!TOKEN_RE.matches(name)) throw LanLinkException("BAD_ARGS", "ชื่อหัวไม่ถูกต้อง")
            if (value.length > MAX_HEADER_VALUE) throw LanLinkException("BAD_ARGS", "ค่าหัวยาวเกินไป")
            for (ch in value) {
                // The head is encoded as ISO-8859-1, so characters above 0xff cannot be written.
                // CR or LF would start a new header line, so a value like "a\r\nHost: x" is
                // rejected.
                if (ch == '\r' || ch == '\n' || ch == '\u0000' || ch.code > 0xff) {
                    throw LanLinkException("BAD_ARGS", "ค่าหัวมีอักขระต้องห้าม")
                }
            }
            // The reserved check runs after validation, so a malformed reserved header still
            // throws.
            if (name.lowercase() in RESERVED) continue
            out.add(name to value)
        }
        return out
    }

    /** ประกอบ HTTP/1.1 request bytes */
    fun encodeRequest(
        method: String,
        target: LanTarget,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
    ): ByteArray {
        if (method != "GET" && method != "POST") {
            throw LanLinkException("BAD_ARGS", "method ต้องเป็น GET หรือ POST")
        }
        val payload = body ?: ByteArray(0) // null → body ว่าง
        if (method == "GET" && payload.isNotEmpty()) {
            throw LanLinkException("BAD_ARGS", "GET ห้ามมี body")
        }
        if (payload.size > MAX_BODY_BYTES) {
            throw LanLinkException("REQUEST_TOO_LARGE", "body เกิน 256KB")
        }

        val sb = StringBuilder(256)
        sb.append(method).append(' ').append(target.path).append(" HTTP/1.1\r\n")
        sb.append("Host: ").append(target.hostHeader).append("\r\n")
        for ((name, value) in cleanHeaders(headers)) {
            sb.append(name).append(": ").append(value).append("\r\n")
        }
        // GET sends no Content-Length. POST always sends it, even for a null body, which becomes
        // "Content-Length: 0".
        if (method == "POST") {
            sb.append("Content-Length: ").append(payload.size).append("\r\n")
        }
        sb.append("Connection: close\r\n\r\n")

        // Latin-1 เก็บ byte ตรง (ไม่ทำลาย UTF-8 ของ body ที่ต่อท้ายข้างล่าง)
        val headBytes = sb.toString().toByteArray(Charsets.ISO_8859_1)
        // Head and payload are joined into one array so the caller can write the request in a
        // single call.
        return ByteArray(headBytes.size + payload.size).also {
            System.arraycopy(headBytes, 0, it, 0, headBytes.size)
            System.arraycopy(payload, 0, it, headBytes.size, payload.size)
        }
    }

    /** อ่านคำตอบ 1 ข้อความจาก stream
     *    (body ยาว Content-Length ถ้ามี ไม่งั้นอ่านจนสายปิด) */
    fun readResponse(
        input: InputStream,
        maxBody: Int = MAX_BODY_BYTES,
        maxHead: Int = MAX_HEAD_BYTES,
    ): HttpResult {
        val head = readHead(input, maxHead)
        val lines = head.split("\r\n")

        // Accepts HTTP/1.0 or 1.1 with an optional reason phrase. "HTTP/1.1 204" and "HTTP/1.1 404
        // Not Found" match, but "HTTP/2 200" does not.
        val statusLine = Regex("^HTTP/1\\.[01] (\\d{3})(?: .*)?$").matchEntire(lines[0])
            ?: throw LanLinkException("BAD_RESPONSE", "status line ไม่ถูกต้อง")
        val status = statusLine.groupValues[1].toInt()
        // Three digits allow values such as 042 or 999, which this range check then rejects.
        if (status !in 100..599) throw LanLinkException("BAD_RESPONSE", "status ไม่ถูกต้อง")

        var contentLength = -1
        for (i in 1 until lines.size) {
            val line = lines[i]
            if (line.isEmpty()) continue
            val colon = line.indexOf(':')
            // A line with no colon, or with an empty name, is rejected. Header names other than
            // the two handled below are ignored.
            if (colon <= 0) throw LanLinkException("BAD_RESPONSE", "หัวคำตอบไม่ถูกต้อง")
            val name = line.substring(0, colon).trim().lowercase()
            val value = line.substring(colon + 1).trim()
            when (name) {
                "transfer-encoding" -> throw LanLinkException(
                    "BAD_RESPONSE", "ไม่รองรับ Transfer-Encoding",
                )
                "content-length" -> {
                    // At most ten digits keeps the value inside a Long. Anything over maxBody
                    // throws before toInt, so that conversion cannot overflow.
                    if (!Regex("^\\d{1,10}$").matches(value)) {
                        throw LanLinkException("BAD_RESPONSE", "Content-Length ไม่ถูกต้อง")
                    }
                    val n = value.toLong()
                    // A repeated Content-Length is accepted only if it is equal. "10" and "10"
                    // pass, but "10" and "12" throw.
                    if (contentLength >= 0 && contentLength.toLong() != n) {
                        throw LanLinkException("BAD_RESPONSE", "Content-Length ซ้ำไม่ตรงกัน")
                    }
                    if (n > maxBody) throw LanLinkException(
                        "RESPONSE_TOO_LARGE", "คำตอบเกิน 256KB",
                    )
                    contentLength = n.toInt()
                }
            }
        }

        // With no Content-Length, the body runs until the peer closes the stream. This relies on
        // the Connection: close sent by the request.
        val body = if (contentLength >= 0) readExact(input, contentLength) else readToEof(input, maxBody)
        return HttpResult(status, String(body, Charsets.UTF_8))
    }

    // อ่านหัวจนเจอ \r\n\r\n; state = จำนวน byte ของ \r\n\r\n ที่ตรงแล้ว
    private fun readHead(input: InputStream, maxHead: Int): String {
        val buf = ByteArrayOutputStream(512)
        var state = 0
        do {
            val b = input.read()
            if (b < 0) {
                throw LanLinkException(
                    "BAD_RESPONSE",
                    if (buf.size() == 0) "hub ปิดสายโดยไม่ตอบ" else "คำตอบขาดกลางหัว",
                )
            }
            buf.write(b)
            if (buf.size() > maxHead) throw LanLinkException("BAD_RESPONSE", "หัวคำตอบใหญ่เกินไป")
            // Counts matched bytes of CRLFCRLF: "\r\n\r\n" steps 0→1→2→3→4. A stray CR restarts at
            // 1, so "\r\r\n\r\n" still ends the head, and any other byte resets the count to 0.
            state = if (((state == 0 || state == 2) && b == 13) || ((state == 1 || state == 3) && b == 10)) {
                state + 1
            } else if (b == 13) {
                1
            } else {
                0
            }
        } while (state != 4)
        val all = buf.toByteArray()
        // Drops the four terminator bytes. ISO-8859-1 maps each byte to exactly one character.
        return String(all, 0, all.size - 4, Charsets.ISO_8859_1)
    }

    private fun readExact(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // read may return fewer bytes than requested, so the loop continues until n bytes
            // arrive. When n is 0, nothing is read.
            val r = input.read(buf, off, n - off)
            if (r < 0) throw LanLinkException(
                "BAD_RESPONSE", "คำตอบสั้นกว่า Content-Length", EOFException(),
            )
            off += r
        }
        return buf
    }

    private fun readToEof(input: InputStream, max: Int): ByteArray {
        val buf = ByteArrayOutputStream(1024)
        val chunk = ByteArray(4096)
        while (true) {
            val r = input.read(chunk)
            if (r < 0) break
            buf.write(chunk, 0, r)
            // The cap is checked after each chunk is appended. Exactly max bytes is accepted, and
            // one more byte throws.
            if (buf.size() > max) throw LanLinkException("RESPONSE_TOO_LARGE", "คำตอบเกิน 256KB")
        }
        return buf.toByteArray()
    }
}
