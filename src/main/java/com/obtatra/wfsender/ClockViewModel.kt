package com.obtatra.wfsender

import android.app.Application

import com.obtatra.wfsender.clock.ClockM5
import com.obtatra.wfsender.display.DisplayTab
import com.obtatra.wfsender.protocol.HdsExport

/** The Clock tab: sends the fixed [ClockM5] clock program. The layout has no controls, so it uses the
 *  default end notice. */
class ClockViewModel(app: Application) : DisplayViewModel(app, DisplayTab.CLOCK) {

    /**
     * This always returns a job, even though the return type allows null, and it omits
     * programEnd, so SendJob's default, no end notice, applies.
     */
    override fun prepareSend(): SendJob = SendJob(
        makeExport = { HdsExport(ClockM5.screen, ClockM5.program) },
        logHeader = { ex ->
            listOf("Display: m5, 384 × 64, progam.hds ${ex.program.size} bytes",
                "Clock program")
        },
    )
}
