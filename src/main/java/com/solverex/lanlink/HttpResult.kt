package com.solverex.lanlink

/** ผลคำตอบจาก hub — status + body เป็น text */
data class HttpResult(
    val status: Int,
    val body: String,
)
