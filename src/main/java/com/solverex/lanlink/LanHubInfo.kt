package com.solverex.lanlink

/** hub ที่พบ */
data class LanHubInfo(
    val hubId: String,
    val name: String,
    val url: String,
)
