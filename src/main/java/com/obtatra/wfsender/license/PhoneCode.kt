package com.obtatra.wfsender.license

import java.security.MessageDigest

/**
 * The phone identifier a license is bound to, shown on the locked screen. It is
 * derived on-device from the Android ID via a salted SHA-256 hash; the stored
 * license file must match it.
 */
object PhoneCode {

    /** Uppercase base32 alphabet — drops 0, 1, I, and O. */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    private const val SALT = "masjid-clock-phone-v1:"

    private const val LENGTH = 10

    fun of(androidId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((SALT + androidId).toByteArray(Charsets.UTF_8))
        var bits = 0L
        // Packs the first 7 digest bytes big-endian into 56 bits; masking with 0xff stops negative
        // bytes from sign-extending.
        for (i in 0 until 7) bits = (bits shl 8) or (digest[i].toLong() and 0xff)
        bits = bits ushr 6 // 50 bits -> exactly 10 base32 digits, no zero pad
        // Most significant 5-bit group first; a zero value gives "2222-2222-22".
        val out = (LENGTH - 1 downTo 0)
            .map { ALPHABET[((bits ushr (5 * it)) and 31).toInt()] }
            .joinToString("")
        return "${out.substring(0, 4)}-${out.substring(4, 8)}-${out.substring(8, 10)}"
    }

    /**
     * Normalize a code typed or pasted by a person, ignoring case, spaces, and
     * dashes; null when it is not a valid code.
     */
    fun normalize(text: String): String? {
        val code = text.uppercase()
            .filter { it != ' ' && it != '-' }
        // Accepts exactly 10 alphabet characters after stripping spaces and dashes, so "abcd efgh
        // 23" becomes "ABCD-EFGH-23".
        if (code.length != LENGTH || code.any { it !in ALPHABET }) return null
        return code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8, 10)
    }
}
