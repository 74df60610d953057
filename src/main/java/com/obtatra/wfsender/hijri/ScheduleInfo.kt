package com.obtatra.wfsender.hijri

import java.time.LocalDate

/** Whether a table is imported, how many days it holds, and when it was imported. */
data class ScheduleInfo(val imported: Boolean, val days: Int, val importedOn: LocalDate?)
