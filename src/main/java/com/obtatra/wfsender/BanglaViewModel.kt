package com.obtatra.wfsender

import android.app.Application
import android.content.Context

import com.obtatra.wfsender.bangla.BanglaM5
import com.obtatra.wfsender.bangla.BanglaProgram
import com.obtatra.wfsender.bangla.BanglaSettings
import com.obtatra.wfsender.bangla.banglaLogHeader
import com.obtatra.wfsender.display.DisplayTab
import com.obtatra.wfsender.hijri.HijriInput
import com.obtatra.wfsender.notify.EndNotice
import com.obtatra.wfsender.protocol.HdsExport

import java.time.LocalDate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The Bangla tab: a Bangla-year input box. Valid years are persisted, and the program is sent for the
 *  year currently in the box. */
class BanglaViewModel(app: Application) : DisplayViewModel(app, DisplayTab.BANGLA) {

    private val prefs = app.getSharedPreferences("bangla", Context.MODE_PRIVATE)
    private val settings = BanglaSettings(
        read = { prefs.getString(it, null) },
        write = { k, v -> prefs.edit().putString(k, v).apply() })

    private val _yearText = MutableStateFlow(settings.load(LocalDate.now()))
    val yearText: StateFlow<String> = _yearText

    /** Editing the box is ignored while the display is not editable. Otherwise the text is taken as is,
     *  and a parsable year is saved to the settings. */
    fun setYearText(text: String) {
        if (!editable()) return
        _yearText.value = text
        // Unparsable text stays in the box but is not saved, so the stored year remains the last
        // valid one.
        HijriInput.parseYear(text)?.let { settings.saveYear(it) }
    }

    override fun prepareSend(): SendJob? {
        // The text is read once here, and year is captured, so edits after this do not change the
        // built program or log.
        val text = _yearText.value
        // The box text, not the stored year, decides what is sent, and text that does not parse
        // yields no job.
        val year = HijriInput.parseYear(text) ?: return null
        return SendJob(
            makeExport = {
                HdsExport(
                    BanglaM5.screen,
                    BanglaProgram.make(BanglaM5.base(), BanglaM5.digits, year))
            },
            logHeader = { ex -> banglaLogHeader(year, ex.program.size) },
            programEnd = EndNotice.bangla(year),
        )
    }
}
