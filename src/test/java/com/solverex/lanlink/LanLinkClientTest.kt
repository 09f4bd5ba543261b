/*
 * Drives LanLinkClient against a loopback ServerSocket, injecting the name resolver, the socket
 * factory and the clock so each path can be forced. The tests check that public addresses are
 * skipped before any socket is made, that a failed connect moves on to the next address, and that
 * one deadline bounds resolving, connecting and reading.
 */
package com.solverex.lanlink

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import kotlin.concurrent.thread

class LanLinkClientTest {
    /**
     * Port 0 picks a free port, and binding to loopback keeps the server off the LAN.
     */
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private val loopback = InetAddress.getByName("127.0.0.1")

    /**
     * The URL always names hub.local; the injected resolver decides which addresses that means.
     */
    private fun code(client: LanLinkClient, timeoutMs: Long? = null): String =
        try {
            client.execute("GET", "http://hub.local:${server.localPort}/", listOf(), null, timeoutMs)
            "none"
        } catch (e: LanLinkException) {
            e.code
        }

    @Test
    fun dropsPublicAddressesAndTriesTheNext() {
        var sockets = 0
        // With only a public address, NOT_LAN comes before any socket is created, so sockets stays
        // 0.
        val refused = LanLinkClient({ arrayOf(InetAddress.getByName("8.8.8.8")) }, { sockets++; Socket() })
        assertEquals("NOT_LAN", code(refused))
        assertEquals(0, sockets)

        thread {
            server.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".toByteArray()) }
        }
        val tried = mutableListOf<String>()
        val client = LanLinkClient({ arrayOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("10.0.0.9"), loopback) }, {
            object : Socket() {
                override fun connect(endpoint: SocketAddress, timeout: Int) {
                    tried.add(endpoint.toString())
                    if (tried.size == 1) throw IOException("refused")
                    super.connect(endpoint, timeout)
                }
            }
        })
        assertEquals(HttpResult(200, "ok"), client.execute("GET", "http://hub.local:${server.localPort}/", listOf(), null, null))
        assertEquals(listOf("/10.0.0.9:${server.localPort}", "/127.0.0.1:${server.localPort}"), tried)
        // Every address refusing, or the name failing to resolve, maps to NETWORK.
        assertEquals("NETWORK", code(LanLinkClient({ arrayOf(loopback) }, { object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) = throw IOException("refused")
        } })))
        assertEquals("NETWORK", code(LanLinkClient({ throw UnknownHostException(it) })))
    }

    @Test
    fun keepsOneDeadlineForTheWholeCall() {
        // The server accepts but stays silent for 2 s.
        thread { server.accept().use { Thread.sleep(2_000) } }
        val started = System.nanoTime()
        // A 200 ms timeout ends the call well under 1.5 s, so a silent peer cannot hold it for the
        // full 2 s.
        assertEquals("TIMEOUT", code(LanLinkClient({ arrayOf(loopback) }), timeoutMs = 200))
        assertEquals(true, System.nanoTime() - started < 1_500_000_000)
        // A clock already past the deadline when the name is resolved.
        var now = 0L
        // Each clock reading adds 10 s, so by the time the name is resolved the deadline set from
        // the first reading has already passed.
        assertEquals("TIMEOUT", code(LanLinkClient({ arrayOf(loopback) }, clockNanos = { now.also { now += 10_000_000_000 } })))
        assertEquals(LanLinkClient.MIN_TIMEOUT_MS, LanLinkClient.clampTimeout(1))
        assertEquals(LanLinkClient.DEFAULT_TIMEOUT_MS, LanLinkClient.clampTimeout(null))
    }
}
