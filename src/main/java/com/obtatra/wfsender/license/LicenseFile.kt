package com.obtatra.wfsender.license

import com.obtatra.wfsender.waqt.Json
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.Locale

// Reads and checks a license file.
//
// The file is JSON holding a base64 payload and a base64 ECDSA signature of it.
object LicenseFile {

    // File extension of a license file.
    const val EXTENSION = "mclicense"

    // What a user can be told when the file cannot be read as a license.
    const val NOT_A_LICENSE = "This file is not a Masjid Clock license."
    // The signature does not match, or the signed payload cannot be read.
    const val NOT_VALID = "This license is not valid. Ask for a new license."
    // A genuine license, which a different phone was issued.
    const val OTHER_PHONE = "This license is for another phone. Send the code of this phone."
    // The phone's clock is wrong, so an expiry cannot be said for sure.
    // The remedy is the clock, never a new license.
    const val WRONG_DATE = "The date of the phone is wrong. Set the correct date."

    // Formats the expiry date in error messages.
    private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)

    private const val FORMAT = "masjid-clock-license"
    private const val VERSION = 1L

    // True when the text has the shape of a license file at all, before any
    // signature is checked.
    fun looksLike(text: String): Boolean {
        val file = Json.parse(text) as? Map<*, *> ?: return false
        return file["format"] == FORMAT
    }

    // A public key, from the base64 of its DER (SubjectPublicKeyInfo) form as
    // `LicenseKey.PUBLIC` stores it.
    fun publicKey(spkiBase64: String): PublicKey =
        KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spkiBase64)))

    // Checks a license file against the phone's own code and date. For a
    // license with an expiry, a `today` more than a day before `date` means
    // the phone's clock is wrong.
    fun check(
        text: String,
        key: PublicKey,
        phone: String,
        today: LocalDate,
        date: LocalDate?,
    ): LicenseResult {
        val file = Json.parse(text) as? Map<*, *> ?: return LicenseResult.Invalid(NOT_A_LICENSE)
        // Must equal the Long 1, so a number of another type does not match.
        if (file["format"] != FORMAT || file["version"] != VERSION) {
            return LicenseResult.Invalid(NOT_A_LICENSE)
        }
        val payload = file.decode("payload") ?: return LicenseResult.Invalid(NOT_A_LICENSE)
        val signature = file.decode("signature") ?: return LicenseResult.Invalid(NOT_A_LICENSE)
        if (!verify(key, payload, signature)) return LicenseResult.Invalid(NOT_VALID)
        // Only a verified payload is read.
        val license = parse(payload.decodeToString()) ?: return LicenseResult.Invalid(NOT_VALID)
        // Compared exactly: the payload's phone has been normalized, so the caller must pass the
        // normalized code.
        if (license.phone != phone) return LicenseResult.Invalid(OTHER_PHONE)
        // Without an expiry the dates are never looked at.
        val expires = license.expires ?: return LicenseResult.Valid(license)
        // With date 10 Mar, a today of 9 Mar still passes and 8 Mar gives WRONG_DATE. This runs
        // before the expiry test, so a clock set back is reported rather than accepted.
        if (date != null && today.isBefore(date.minusDays(1))) {
            return LicenseResult.Invalid(WRONG_DATE)
        }
        // The expiry day itself is still valid.
        if (today.isAfter(expires)) {
            return LicenseResult.Invalid("This license ended on ${expires.format(DAY)}. Ask for a new license.")
        }
        return LicenseResult.Valid(license)
    }

    private fun Map<*, *>.decode(name: String): ByteArray? =
        (this[name] as? String)?.let {
            try {
                Base64.getDecoder().decode(it)
            } catch (_: IllegalArgumentException) {
                null
            }
        }

    private fun verify(key: PublicKey, payload: ByteArray, p1363: ByteArray): Boolean =
        try {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update(payload)
            verifier.verify(p1363ToDer(p1363))
        } catch (_: Exception) {
            false
        }

    private fun parse(text: String): License? {
        val license = Json.parse(text) as? Map<*, *> ?: return null
        val phone = PhoneCode.normalize(license["phone"] as? String ?: return null) ?: return null
        val issued = date(license["issued"]) ?: return null
        // A missing or null expiry means none. One that is present but unreadable rejects the
        // whole license.
        val expires = if (license["expires"] == null) null else date(license["expires"]) ?: return null
        return License(phone, issued, expires)
    }

    private fun date(value: Any?): LocalDate? {
        val text = value as? String ?: return null
        return try {
            LocalDate.parse(text)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    // A license carries the fixed-length r||s (IEEE P1363) form of the ECDSA
    // signature; the verifier here wants ASN.1 (DER). Each INTEGER is at most
    // 33 bytes, so every length fits in a single byte and the SEQUENCE can be
    // assembled by hand.
    internal fun p1363ToDer(p1363: ByteArray): ByteArray {
        // P-256 gives r and s 32 bytes each. Any other size throws, and verify turns that into
        // false.
        require(p1363.size == 64) { "a P-256 signature has 64 bytes" }
        val body = ByteArrayOutputStream()
        for (component in listOf(p1363.copyOfRange(0, 32), p1363.copyOfRange(32, 64))) {
            // A sign byte of 0 is added when the top bit is set, and leading zero bytes are
            // dropped, so each INTEGER takes 1 to 33 bytes, as DER wants.
            val value = BigInteger(1, component).toByteArray()
            body.write(0x02)
            body.write(value.size)
            body.write(value)
        }
        val der = body.toByteArray()
        // The body is at most 2 × (2 + 33) = 70 bytes, under 128, so one length byte is enough.
        return byteArrayOf(0x30, der.size.toByte()) + der
    }
}
