/*
 * Sends one HTTP request to a host that must resolve to private or loopback addresses, under a
 * single deadline covering DNS, connect, write and read. execute validates the url with LanUrl,
 * encodes the request with HttpWire, resolves the host on a helper thread bounded by the deadline,
 * filters the results through LanUrl.isPrivateAddress, then tries each address in turn.
 * DeadlineStream keeps every read inside that same deadline, and failures come out as
 * LanLinkException codes.
 */
package com.solverex.lanlink

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * HTTP client ยิง request ไปยัง url ที่ **ต้องอยู่ใน LAN เท่านั้น** — [LanUrl] คือด่านแรก
 * แต่ด่านที่เชื่อได้จริงคือด่านนี้ เพราะเราเป็น**คนต่อ socket เอง**: ก่อน `connect()` จะ
 * resolve hostname แล้วคัด address ที่ไม่ใช่ส่วนตัวทิ้งทั้งหมด ถ้าเหลือ 0 → ไม่ต่อ
 *
 * - ไม่อ่าน chunked drip-feed ค้าง: deadline รวม ไม่ใช่ต่อ read
 *
 * `resolver/socketFactory/clockNanos` inject ได้
 */
class LanLinkClient(
    private val resolver: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) },
    private val socketFactory: () -> Socket = { Socket() },
    private val clockNanos: () -> Long = { System.nanoTime() },
) {
    fun execute(
        method: String,
        url: String?,
        headers: List<Pair<String, String>>,
        body: String?,
        timeoutMs: Long?,
    ): HttpResult {
        // validate url
        val target = LanUrl.parse(url)
        val bodyBytes = body?.toByteArray(Charsets.UTF_8)
        val request = HttpWire.encodeRequest(method, target, headers, bodyBytes)

        // deadline รวมทั้ง call: resolve + connect + เขียน + อ่าน
        val deadline = clockNanos() + clampTimeout(timeoutMs) * 1_000_000

        // resolve ทั้งหมด แล้วคัดเฉพาะ address ส่วนตัว — ไม่เหลือ = ไม่ต่อ
        val lanAddresses = resolve(target.host, deadline).filter(LanUrl::isPrivateAddress)
        // Empty means the resolver returned nothing or every address was public, so a name LanUrl
        // accepted is still refused if it resolves outside the LAN.
        if (lanAddresses.isEmpty()) {
            throw LanLinkException("NOT_LAN", "ปลายทางไม่ได้อยู่ในเครือข่ายร้าน")
        }

        // ไล่ต่อทีละ address จนติด — IOException = ลอง address ถัดไป
        var lastFailure: IOException? = null
        for (addr in lanAddresses) {
            val socket = socketFactory()
            try {
                socket.tcpNoDelay = true
                // A connect timeout throws SocketTimeoutException and ends the call as TIMEOUT;
                // only other IOExceptions, such as a refused connection, move on to the next
                // address.
                socket.connect(InetSocketAddress(addr, target.port), remainingMs(deadline))
                // read timeout เท่ากับเวลาที่เหลือถึง deadline
                socket.soTimeout = remainingMs(deadline)

                socket.getOutputStream().run {
                    write(request)
                    flush()
                }
                // DeadlineStream set soTimeout เป็นเวลาที่เหลือก่อนทุก read
                val raw = socket.getInputStream()
                // Re-arming before each read bounds the total: with 2000 ms of a 2500 ms budget
                // spent, the next read waits at most 500 ms, so a peer dripping bytes cannot
                // stretch the call.
                val paced = DeadlineStream(raw, apply = socket::setSoTimeout, deadline = deadline, clockNanos = clockNanos)

                return HttpWire.readResponse(BufferedInputStream(paced, 8192))
            } catch (e: LanLinkException) {
                throw e
            } catch (e: SocketTimeoutException) {
                throw LanLinkException("TIMEOUT", "hub ไม่ตอบในเวลา", e)
            } catch (ie: InterruptedIOException) {
                throw LanLinkException("TIMEOUT", "hub ไม่ตอบในเวลา", ie)
            } catch (e: IOException) {
                lastFailure = e
            } finally {
                try {
                    socket.close()
                } catch (_: Exception) {
                }
            }
        }
        // Reached only when every address failed with a plain IOException; the cause is the
        // failure from the last address tried.
        throw LanLinkException("NETWORK", "ติดต่อ hub ไม่ได้", lastFailure)
    }

    /** เวลาที่เหลือถึง deadline (ms) — หมดแล้ว = TIMEOUT */
    private fun remainingMs(deadline: Long): Int {
        // Truncating division turns 0.4 ms left into 0, which already counts as TIMEOUT; the cap
        // keeps very large remainders inside Int for the socket APIs.
        val left = (deadline - clockNanos()) / 1_000_000
        if (left <= 0) throw LanLinkException("TIMEOUT", "hub ไม่ตอบในเวลา")
        return left.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    }

    /** resolve ใน thread แยก — ใช้ deadline เดียวกับ call */
    private fun resolve(host: String, deadline: Long): List<InetAddress> {
        var out: Array<InetAddress>? = null
        var error: Throwable? = null

        // InetAddress ตั้ง timeout ไม่ได้ จึงรอด้วย join
        val thread = Thread({
            try {
                out = resolver(host)
            } catch (t: Throwable) {
                error = t
            }
        }, "YodLanLink-dns").apply { isDaemon = true }
        thread.start()
        // If the deadline has already passed, remainingMs throws before waiting; once the thread
        // has finished, join makes the out and error it wrote visible here.
        thread.join(remainingMs(deadline).toLong())
        // A resolver still running is abandoned; as a daemon thread it does not keep the JVM
        // alive.
        if (thread.isAlive) {
            throw LanLinkException("TIMEOUT", "หาที่อยู่ hub ไม่ทัน")
        }
        return (out ?: throw LanLinkException("NETWORK", "หาที่อยู่ hub ไม่เจอ", error)).toList()
    }

    /**
     * InputStream ที่ set soTimeout เป็นเวลาที่เหลือถึง deadline ก่อนทุก read
     */
    private class DeadlineStream(
        private val inner: java.io.InputStream,
        private val apply: (Int) -> Unit,
        private val deadline: Long,
        private val clockNanos: () -> Long,
    ) : java.io.InputStream() {
        /**
         * Throws SocketTimeoutException rather than LanLinkException so execute maps it to TIMEOUT
         * through its timeout catch.
         */
        private fun arm() {
            val left = (deadline - clockNanos()) / 1_000_000
            if (left <= 0) throw SocketTimeoutException("deadline")
            apply(left.coerceIn(1, Int.MAX_VALUE.toLong()).toInt())
        }

        override fun read(): Int {
            arm()
            return inner.read()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            arm()
            return inner.read(b, off, len)
        }

        override fun available(): Int = inner.available()
        override fun close() = inner.close()
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 2_500L
        const val MIN_TIMEOUT_MS = 100L
        const val MAX_TIMEOUT_MS = 30_000L

        fun clampTimeout(ms: Long?): Long =
            (ms ?: DEFAULT_TIMEOUT_MS).coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)
    }
}
