/*
 * Keeps the Hijri tab's editable values in a state flow seeded from the "hijri" preferences, and
 * each setter updates both the flow and the stored copy through HijriSettings. Setters do nothing
 * while editable() is false. prepareSend takes one snapshot of the values and the shared district,
 * works out the counter start, and returns a SendJob whose lambdas build the program and the
 * success lines from that snapshot.
 */
package com.obtatra.wfsender

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.obtatra.wfsender.display.DisplayTab
import com.obtatra.wfsender.hijri.HijriInput
import com.obtatra.wfsender.hijri.HijriM5
import com.obtatra.wfsender.hijri.HijriMonths
import com.obtatra.wfsender.hijri.HijriProgram
import com.obtatra.wfsender.hijri.HijriSettings
import com.obtatra.wfsender.hijri.HijriStart
import com.obtatra.wfsender.hijri.HijriValues
import com.obtatra.wfsender.hijri.LowerHalf
import com.obtatra.wfsender.hijri.hijriLogHeader
import com.obtatra.wfsender.location.District
import com.obtatra.wfsender.location.LocationSetting
import com.obtatra.wfsender.notify.EndNotice
import com.obtatra.wfsender.protocol.HdsExport
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Backs the Hijri tab: the month, the start date, the counter year, the lower-half choice, and
 * the preview state from [DisplayViewModel]. Each field persists on change; the year is stored
 * once the input parses (the display keeps the raw text).
 *
 * The district is the shared one from [LocationSetting].
 */
class HijriViewModel(app: Application) : DisplayViewModel(app, DisplayTab.HIJRI) {
    private val prefs: SharedPreferences = app.getSharedPreferences("hijri", Context.MODE_PRIVATE)

    /**
     * Read only once a send is prepared, so each send uses whatever district is current at that
     * moment.
     */
    val district: StateFlow<District> = LocationSetting.get(app).district

    /**
     * Both lambdas pass string keys and values straight to the private preferences, and apply()
     * writes asynchronously.
     */
    private val settings = HijriSettings(
        read = { key -> prefs.getString(key, null) },
        write = { key, value -> prefs.edit().putString(key, value).apply() },
    )

    /**
     * Seeded once at construction by settings.load, which is given today's date along with the
     * stored strings.
     */
    private val _values = MutableStateFlow(settings.load(LocalDate.now()))
    val values: StateFlow<HijriValues> = _values

    fun setDate(date: LocalDate) {
        // Returning early leaves both the flow and the stored preferences unchanged.
        if (!editable()) return
        _values.value = _values.value.copy(monthStart = date)
        settings.saveDate(date)
    }

    fun setMonth(month: Int) {
        if (!editable()) return
        _values.value = _values.value.copy(month = month)
        settings.saveMonth(month)
    }

    fun setYearText(text: String) {
        if (!editable()) return
        _values.value = _values.value.copy(yearText = text)
        // Text that doesn't parse is still shown, but prepareSend will then return null until it
        // parses.
        HijriInput.parseYear(text)?.let(settings::saveYear)
    }

    fun setLowerHalf(lower: LowerHalf) {
        if (!editable()) return
        _values.value = _values.value.copy(lowerHalf = lower)
        settings.saveLowerHalf(lower)
    }

    /**
     * Returns null, so nothing is sent, when no month is chosen or the year text doesn't parse.
     */
    override fun prepareSend(): SendJob? {
        // The snapshot is captured by the lambdas below, so edits made after this call don't
        // change the export or the log.
        val v = _values.value
        val month = v.month ?: return null
        val year = HijriInput.parseYear(v.yearText) ?: return null
        val district = district.value
        // Computed once, with a single LocalDate.now(), and shared by the program, the log header
        // and the end notice so all three agree.
        val counterStart = HijriStart.counterStart(v.monthStart, LocalDate.now(), district)
        // Month is 1-based here, so month 1 reads HijriMonths.NAMES[0].
        return SendJob(
            makeExport = {
                val base = HijriM5.base(month, v.lowerHalf)
                // The typed year is written over the image's 1448; a lower half of NOTHING has no
                // divider.
                val program = HijriProgram.make(
                    base = base,
                    digits = HijriM5.digits,
                    year = year,
                    counterStart = counterStart,
                    showDivider = v.lowerHalf != LowerHalf.NOTHING,
                )
                HdsExport(HijriM5.screen, program)
            },
            logHeader = { export ->
                hijriLogHeader(
                    month = HijriMonths.NAMES[month - 1],
                    year = year,
                    monthStart = v.monthStart,
                    counterStart = counterStart,
                    packetSize = export.program.size,
                    lowerHalf = v.lowerHalf,
                    district = district,
                )
            },
            programEnd = EndNotice.hijri(
                month = HijriMonths.NAMES[month - 1], year = year, counterStart = counterStart,
            ),
        )
    }
}
