/*
 * Round-trips a WaqtValues table with one unset time through WaqtCodec's text and WaqtFile's form,
 * and checks that WaqtInput still calls the table invalid. Damaged input decodes to null as a
 * whole: a missing sixth time, a third time of 13:30, an unknown field name, or version 2.
 */
package com.obtatra.wfsender.waqt

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class WaqtFilesTest {
    private val table = WaqtValues(
        listOf(HourMinute(5, 5), null, HourMinute(4, 30), HourMinute(6, 10), HourMinute(7, 45), HourMinute(1, 15)),
        listOf(WaqtChange(LocalDate.of(2026, 12, 20), 3, HourMinute(5, 59))),
    )

    @Test
    fun aTableWithAnUnsetTimeSurvivesBothFormats() {
        assertEquals(table, WaqtCodec.decode(WaqtCodec.encode(table)))
        assertEquals(table, WaqtFile.decode(WaqtFile.encode(table)))
        assertFalse(WaqtInput.isValid(table))
    }

    @Test
    fun damagedTextIsRefusedWhole() {
        assertNull(WaqtCodec.decode("5:5,-,4:30,6:10,7:45;"))
        assertNull(WaqtCodec.decode("5:5,-,13:30,6:10,7:45,1:15;"))
        assertNull(WaqtFile.decode(WaqtFile.encode(table).replace("\"asr\"", "\"asar\"")))
        assertNull(WaqtFile.decode(WaqtFile.encode(table).replace("\"version\": 1", "\"version\": 2")))
    }
}
