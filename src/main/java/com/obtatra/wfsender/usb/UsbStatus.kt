package com.obtatra.wfsender.usb

/** State of the USB export search. */
enum class UsbStatus {
    NO_PERMISSION, NO_DRIVE, NO_EXPORT, TOO_LARGE, FOUND,
}
