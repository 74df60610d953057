package com.obtatra.wfsender

import com.obtatra.wfsender.notify.ProgramEnd
import com.obtatra.wfsender.protocol.HdsExport

/**
 * A preview send: [makeExport] builds the program, and [logHeader] turns the export into the
 * lines of the success message. Each display's view model returns one from `prepareSend()`.
 *
 * [programEnd] is set by the programs whose schedule can finish; null for the open-ended ones.
 */
class SendJob(
    val makeExport: () -> HdsExport,
    val logHeader: (HdsExport) -> List<String>,
    val programEnd: ProgramEnd? = null,
)
