/*
 * Builds each tab's program through its own view model, the same way a send does, and reads the
 * bytes back. Programs.of splits an export into its programs, and Areas.of splits one into its
 * areas. Text areas are matched against each template's digit shapes, and u32 reads start, end and
 * counter times at fixed offsets as epoch seconds at UTC. Each test sets the model's inputs, takes
 * job() and makeExport(), then checks the shapes, times and schedule written.
 */
package com.obtatra.wfsender

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obtatra.wfsender.bangla.BanglaCalendar
import com.obtatra.wfsender.bangla.BanglaM5
import com.obtatra.wfsender.display.AreaType
import com.obtatra.wfsender.display.Areas
import com.obtatra.wfsender.display.Programs
import com.obtatra.wfsender.display.u32
import com.obtatra.wfsender.hijri.HijriInput
import com.obtatra.wfsender.hijri.HijriM5
import com.obtatra.wfsender.hijri.LowerHalf
import com.obtatra.wfsender.waqt.HourMinute
import com.obtatra.wfsender.waqt.WaqtM5
import com.obtatra.wfsender.waqt.isWaqtTime
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each tab's program, made by its own view model from the shipped templates, reads back right. */
@RunWith(RobolectricTestRunner::class)
class TabProgramsTest {
    @get:Rule
    val process = FreshProcess()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun banglaWritesTheTypedYearAndItsMonths() {
        val model = BanglaViewModel(app).apply { setYearText("1433") }
        val program = model.job()!!.makeExport().program
        val programs = Programs.of(program)
        // One program for each range BanglaCalendar gives for the year; the thirteenth falls in
        // the next year, so it shows 1434.
        assertEquals(13, programs.size)
        BanglaCalendar.ranges(1433).forEachIndexed { index, range ->
            val text = programs[index].areas.first { it.type == AreaType.TEXT }
            val year = if (index == 12) "1434" else "1433"
            // The year is turned into shapes digit by digit, and the text area must contain that
            // run of shapes.
            assertTrue("program ${index + 1}", text.findShapes(year.map { BanglaM5.digits.getValue(it) }) != null)
            // The program's start time sits 18 bytes into it, as the range's first midnight in UTC
            // epoch seconds.
            assertEquals(range.start.atStartOfDay().toEpochSecond(ZoneOffset.UTC).toInt(), u32(program, programs[index].start + 18))
        }
    }

    @Test
    fun hijriWritesTheTypedYearIntoTheMonthImage() {
        val model = HijriViewModel(app).apply {
            setMonth(9)
            setYearText("1449")
            setLowerHalf(LowerHalf.NOTHING)
        }
        val job = model.job()!!
        val export = job.makeExport()
        val areas = Areas.of(export.program)
        val text = areas.first { it.isText }
        // The shapes of "1449" are found at column 91 of row 0.
        assertEquals(91 to 0, text.find("1449".map { HijriM5.digits.getValue(it) }))
        // The month image of Ramadan carries its number at the start of the text area.
        assertEquals(HijriM5.digits.getValue('9'), text.cell(7, 0))
        // A lower half of NOTHING has no divider.
        val divider = areas.first { it.isDivider }
        // From 62 bytes into the divider area to its end, every byte is zero.
        assertTrue(export.program.copyOfRange(divider.start + 62, divider.end).all { it == 0.toByte() })
        assertTrue(job.logHeader(export).last().startsWith("Hijri: Ramadan 1449, month start"))
        assertEquals("Ramadan 1449", job.programEnd!!.what)
        // The card's counter reads 1 on the month start date, and the notice is due on day 30.
        val counterStart = LocalDateTime.ofEpochSecond(u32(export.program, areas.first { it.isCounter }.start + 37).toLong(), 0, ZoneOffset.UTC)
        // At noon today the counter reads 1, so the month start written is today.
        assertEquals(1, HijriInput.dayNumber(counterStart, LocalDate.now().atTime(12, 0)))
        // Day 30 counted from today as day 1 is 29 days later.
        assertEquals(LocalDate.now().plusDays(29), job.programEnd!!.end)
        // A year of 1390 is refused, so no job is made.
        assertNull(HijriViewModel(app).apply { setYearText("1390") }.job())
    }

    @Test
    fun waqtWritesTheTimesOfEachDayIntoItsCopies() {
        val model = WaqtViewModel(app)
        assertNull("no job while a time is unset", model.job())
        // forEachIndexed passes each time with its index, so the six times fill slots 0 to 5; Fajr
        // at 5:10 gives the minute digits 1 and 0.
        listOf(HourMinute(5, 10), HourMinute(1, 30), HourMinute(4, 45), HourMinute(6, 2), HourMinute(8, 0), HourMinute(1, 30))
            .forEachIndexed(model::setTime)
        // Two changes of Fajr, tomorrow and the day after: the program runs to 3 days past the last.
        repeat(2) { model.addChange(0) }
        val job = model.job()!!
        val program = job.makeExport().program
        val copies = Programs.of(program)
        assertTrue(copies.size > 2)
        // For each copy, the two cells in row 0 at columns 38 and 45 of its first Waqt time area:
        // the minute digits of Fajr.
        val fajr = copies.map { copy -> copy.areas.first { it.isWaqtTime() }.let { area -> (0..1).map { area.cell(listOf(38, 45)[it], 0) } } }
        val digits = WaqtM5.digits
        assertEquals(listOf(digits.getValue('1'), digits.getValue('0')), fajr.first())
        // Sunrise is written in the seventh row.
        val sunrise = copies.first().areas.first { it.isWaqtTime() }.cell(27, 16 * 6)
        assertEquals(copies.first().areas.size, 3)
        assertTrue(digits.values.contains(sunrise))
        // Changes tomorrow and the day after, plus 3 days, give 5 days ahead; the last copy ends
        // 86,399 seconds after that day's midnight, its last second, stored 22 bytes into the
        // copy.
        assertEquals(LocalDate.now().plusDays(5).atStartOfDay().toEpochSecond(ZoneOffset.UTC).toInt() + 86_399,
            u32(program, copies.last().start + 22))
    }
}
