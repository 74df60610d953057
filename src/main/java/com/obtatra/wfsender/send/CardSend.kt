package com.obtatra.wfsender.send

import com.obtatra.wfsender.protocol.FailureReason
import com.obtatra.wfsender.protocol.HdsExport
import com.obtatra.wfsender.protocol.InvalidExportException
import com.obtatra.wfsender.protocol.ProgramSender
import com.obtatra.wfsender.protocol.SendListener
import com.obtatra.wfsender.protocol.SendResult
import com.obtatra.wfsender.site.Card
import java.io.IOException

/**
 * The send operation for one site card: export files read from the card
 * directory, streamed to the display by the supplied sender.
 *
 * A card whose files no longer parse ends as an INVALID_EXPORT failure.
 */
fun sendCard(card: Card, sender: ProgramSender, listener: SendListener): SendResult {
    // Unreadable and damaged export files both end as INVALID_EXPORT with no status, so the user
    // sees one message for either cause.
    val export = try {
        HdsExport.fromDirectory(card.dir)
    } catch (e: InvalidExportException) {
        return SendResult.Failed(FailureReason.INVALID_EXPORT, null, e.message ?: "invalid export")
    } catch (e: IOException) {
        // An IOException's message can be null, so toString() is used; it also keeps the exception
        // class in the log detail.
        return SendResult.Failed(FailureReason.INVALID_EXPORT, null, e.toString())
    }
    return sender.send(export, listener)
}
