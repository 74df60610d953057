package com.obtatra.wfsender.license

import java.time.LocalDate

// What a license says once its signature has already been checked.
data class License(
    val phone: String,
    val issued: LocalDate,
    val expires: LocalDate?,
) {
    // One short, readable line for the log.
    val logLine: String
        get() = "License: $phone"
}
