/*
 * Checks that HubRecord.from builds a LanHubInfo only from a TXT record whose proto equals PROTO
 * and which has a hub id without spaces, together with a private IPv4 host and a port from 1 to
 * 65535; any other input gives null.
 */
package com.solverex.lanlink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HubRecordTest {
    /**
     * TXT values are byte arrays, as NsdServiceInfo.attributes supplies them.
     */
    private val hub = mapOf("proto" to HubRecord.PROTO.toByteArray(), "hub" to "kitchen-1".toByteArray())

    @Test
    fun refusesWhatIsNotAUsableHub() {
        // A null service name becomes an empty name, and the url states the port even when it is
        // 80.
        assertEquals(LanHubInfo("kitchen-1", "", "http://10.0.0.5:80"), HubRecord.from(null, hub, "10.0.0.5", 80))
        // Long names are cut to 120 chars.
        assertEquals(120, HubRecord.from("x".repeat(200), hub, "10.0.0.5", 80)!!.name.length)
        assertNull(HubRecord.from("a", null, "10.0.0.5", 80))
        assertNull(HubRecord.from("a", hub + ("proto" to "yod-lan-order/2".toByteArray()), "10.0.0.5", 80))
        assertNull(HubRecord.from("a", hub - "proto", "10.0.0.5", 80))
        assertNull(HubRecord.from("a", hub - "hub", "10.0.0.5", 80))
        assertNull(HubRecord.from("a", hub + ("hub" to "kitchen 1".toByteArray()), "10.0.0.5", 80))
        assertNull(HubRecord.from("a", hub, null, 80))
        // An IPv6 link-local host is refused, just like a public IPv4 one.
        assertNull(HubRecord.from("a", hub, "fe80::1", 80))
        assertNull(HubRecord.from("a", hub, "8.8.8.8", 80))
        assertNull(HubRecord.from("a", hub, "10.0.0.5", 0))
        assertNull(HubRecord.from("a", hub, "10.0.0.5", 65536))
    }
}
