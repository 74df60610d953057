@file:JvmName("WaqtInputKt")

package com.obtatra.wfsender.waqt

import com.obtatra.wfsender.location.District

/** Header lines for the log: the display and program size, the location, and the copies and changes sent. */
fun waqtLogHeader(values: WaqtValues, copies: Int, programSize: Int, district: District): List<String> =
    listOf(
        "Display: m5, 384 × 128, progam.hds $programSize bytes",
        "Location: ${district.name}",
        "Waqt: $copies copies, ${values.changes.size} changes",
    )
