/*
 * Holds a USB status together with a volume name and an optional export.
 */
package com.obtatra.wfsender

import com.obtatra.wfsender.protocol.HdsExport
import com.obtatra.wfsender.usb.UsbStatus

data class UsbState(
    val status: UsbStatus,
    val volumeName: String = "",
    val export: HdsExport? = null,
)
