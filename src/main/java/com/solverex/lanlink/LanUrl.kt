/*
 * Decides whether a url or a resolved address belongs to the local network. parse checks the
 * string shape and host name before any connection, while isPrivateAddress is applied to addresses
 * after DNS; both rely on isPrivateV4 for the IPv4 ranges.
 */
package com.solverex.lanlink

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * ตรวจ url ว่าชี้ไปเครือข่ายภายในร้าน
 */
object LanUrl {
    // ไม่รับ userinfo (@) ใน host และ fragment (#) ใน path
    private val URL_RE = Regex("""^http://([^/:?#@\[\]\\\s]+)(?::(\d{1,5}))?(/[^#]*)?$""")
    private val SCHEME_RE = Regex("""^([A-Za-z][A-Za-z0-9+.-]*)://""")
    private val IPV4_RE = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")
    private val LOCAL_RE = Regex("""^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*\.local$""")

    fun isLanHost(h: String): Boolean {
        if (h == "localhost") return true
        if (h.endsWith(".local")) {
            return LOCAL_RE.matches(h)
        }

        val m = IPV4_RE.matchEntire(h) ?: return false
        val o = m.groupValues.drop(1).map(String::toInt)
        return o.all { it <= 255 } && isPrivateV4(o[0], o[1])
    }

    /** ใช้ที่ [LanLinkClient] คัด address หลัง resolve */
    fun isPrivateAddress(a: InetAddress): Boolean = when (a) {
        is Inet4Address -> {
            // Bytes are signed, so masking with 0xFF restores 192 from its stored -64. For IPv6,
            // masking the first byte with 0xFE matches fc00::/7 alongside loopback and link-local.
            val o = a.address
            isPrivateV4(o[0].toInt() and 0xFF, o[1].toInt() and 0xFF)
        }

        is Inet6Address -> a.isLoopbackAddress ||
                a.isLinkLocalAddress ||
                (a.address[0].toInt() and 0xFE) == 0xFC
        else -> false
    }

    /**
     * parse + validate url — รับเฉพาะ http:// ที่ชี้ไป host ในร้าน
     */
    fun parse(raw: String?): LanTarget {
        val s = (raw ?: "").trim()
        if (s.isEmpty()) throw LanLinkException("BAD_URL", "ไม่มี url")

        val scheme = SCHEME_RE.find(s)?.groupValues?.get(1)?.lowercase()
        if (scheme != null && scheme != "http") {
            throw LanLinkException("UNSUPPORTED_SCHEME", "รองรับเฉพาะ http:// ในวงร้าน")
        }
        // ทำ scheme เป็นตัวเล็ก (HTTP:// → http://)
        val full = if (scheme == "http")
            "http://" + s.substring(s.indexOf("://") + 3) else s

        val m = URL_RE.matchEntire(full)
            ?: throw LanLinkException("BAD_URL", "รูปแบบ url ไม่ถูกต้อง")
        val host = m.groupValues[1].lowercase()
        if (!isLanHost(host)) {
            throw LanLinkException("NOT_LAN", "ปลายทางไม่ใช่เครือข่ายในร้าน")
        }
        val port = if (m.groupValues[2].isEmpty()) 80 else m.groupValues[2].toInt()
        // Five digits allow values up to 99999, so 0 and anything above 65535 are rejected here.
        if (port !in 1..65535) throw LanLinkException("BAD_URL", "พอร์ตไม่ถูกต้อง")

        val path = m.groupValues[3].ifEmpty { "/" }
        // ปฏิเสธ control character และช่องว่างใน path
        if (path.any { it.code < 0x21 || it.code > 0x7E }) {
            throw LanLinkException("BAD_URL", "path มีอักขระที่ส่งไม่ได้")
        }
        return LanTarget(host, port, path)
    }

    fun isPrivateV4(a: Int, b: Int): Boolean =
        a == 10 || // 10/8
                a == 127 || // 127/8
                (a == 172 && b in 16..31) || // 172.16/12
                (a == 192 && b == 168) || // 192.168/16
                (a == 169 && b == 254)     // link-local
}
