package com.solverex.lanlink

/** ผลของการ parse & validate url — พร้อมต่อ socket และเขียน header */
data class LanTarget(
    val host: String,
    val port: Int,
    val path: String,
) {
    /** Host header — พอร์ต 80 ไม่ใส่ */
    val hostHeader: String
        get() = if (port == 80) host else "$host:$port"
}
