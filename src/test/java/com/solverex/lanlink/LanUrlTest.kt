/*
 * Checks that LanUrl.parse accepts only http URLs whose host is local or private. It returns a
 * LanTarget with a lowercased host, port 80 and path "/" by default, and reports anything else by
 * code. It also checks isPrivateAddress on resolved IPv4 and IPv6 addresses.
 */
package com.solverex.lanlink

import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress

class LanUrlTest {
    private fun parse(url: String): Any =
        try {
            LanUrl.parse(url)
        } catch (e: LanLinkException) {
            e.code
        }

    @Test
    fun acceptsShopHostsOnly() {
        // Surrounding spaces are trimmed and the scheme matches in any case.
        assertEquals(LanTarget("10.1.2.3", 80, "/"), parse(" HTTP://10.1.2.3 "))
        assertEquals(LanTarget("kitchen-1.local", 8080, "/o?t=7"), parse("http://Kitchen-1.LOCAL:8080/o?t=7"))
        // The cases include the edges of 172.16/12 and the link-local range 169.254.
        for (host in listOf("localhost", "127.0.0.1", "172.16.0.1", "172.31.9.9", "192.168.0.1", "169.254.1.1")) {
            assertEquals(host, host, (parse("http://$host/") as LanTarget).host)
        }
        // Each case lies just outside a private range, or has an octet over 255, a label starting
        // with a hyphen, or a public name.
        for (host in listOf("8.8.8.8", "172.32.0.1", "192.169.0.1", "10.0.0.256", "-x.local", "hub.example.com")) {
            assertEquals(host, "NOT_LAN", parse("http://$host/"))
        }
    }

    @Test
    fun refusesOtherSchemesPortsAndPaths() {
        // Blank input is BAD_URL, while https and ws are UNSUPPORTED_SCHEME.
        assertEquals("BAD_URL", parse("  "))
        assertEquals("UNSUPPORTED_SCHEME", parse("https://10.0.0.2/"))
        assertEquals("UNSUPPORTED_SCHEME", parse("ws://10.0.0.2/"))
        for (url in listOf("10.0.0.2/", "http://10.0.0.2:0/", "http://10.0.0.2:65536/", "http://a@10.0.0.2/",
            "http://10.0.0.2/a b", "http://10.0.0.2/#x", "http://10.0.0.2?x", "http://10.0.0.2/ก")) {
            assertEquals(url, "BAD_URL", parse(url))
        }
    }

    @Test
    fun privateAddressesAfterResolving() {
        for (ip in listOf("10.9.9.9", "127.0.0.1", "::1", "fe80::1", "fd00::1")) {
            assertEquals(ip, true, LanUrl.isPrivateAddress(InetAddress.getByName(ip)))
        }
        for (ip in listOf("1.1.1.1", "172.15.0.1", "2001:db8::1")) {
            assertEquals(ip, false, LanUrl.isPrivateAddress(InetAddress.getByName(ip)))
        }
    }
}
