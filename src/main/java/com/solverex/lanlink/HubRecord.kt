/*
 * Turns a discovered service's TXT attributes, host and port into a LanHubInfo, or returns null if
 * any check fails. The proto value must equal PROTO, the hub id must match HUB_ID_RE, the host
 * must contain no colon, the port must be in range, and LanUrl.parse must accept the built URL.
 * Collector gathers results from concurrent callers.
 */
package com.solverex.lanlink

/**
 * อ่าน TXT record ของ hub — อ่านพลาด = reject เสมอ
 */
object HubRecord {
    const val PROTO = "yod-lan-order/1"
    private val HUB_ID_RE = Regex("^[A-Za-z0-9._-]{1,64}$")

    /** → hub ที่ใช้ได้ | null */
    fun from(
        serviceName: String?,
        attrs: Map<String, ByteArray>?,
        hostAddress: String?,
        port: Int,
    ): LanHubInfo? {
        if (attrs == null) return null
        attrs["proto"]?.takeIf { String(it, Charsets.UTF_8) == PROTO } ?: return null
        val hub = attrs["hub"]?.let { String(it, Charsets.UTF_8) } ?: return null
        if (!HUB_ID_RE.matches(hub)) return null
        if (hostAddress == null || hostAddress.contains(':')) return null // IPv4 เท่านั้น
        if (port !in 1..65535) return null
        val url = "http://$hostAddress:$port"
        try {
            LanUrl.parse(url)
        } catch (e: LanLinkException) {
            return null
        }
        // A missing service name becomes empty, and longer names are cut to 120 characters.
        return LanHubInfo(hubId = hub, name = (serviceName ?: "").take(120), url = url)
    }

    /** รวม hub — dedupe โดย hubId|url; เรียกพร้อมกันได้ (synchronized) */
    class Collector {
        private val map = LinkedHashMap<String, LanHubInfo>()

        @Synchronized
        fun add(h: LanHubInfo?) {
            if (h == null) return
            val key = "${h.hubId}|${h.url}"
            // The first hub seen for each key is kept. LinkedHashMap makes list() return hubs in
            // the order they were first added.
            if (map[key] == null) map[key] = h
        }

        @Synchronized
        fun list(): List<LanHubInfo> = map.values.toList()
    }
}
