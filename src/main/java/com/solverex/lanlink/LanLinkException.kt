package com.solverex.lanlink

/**
 * Exception พร้อม [code] บอกชนิดความผิดพลาด
 */
class LanLinkException(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
