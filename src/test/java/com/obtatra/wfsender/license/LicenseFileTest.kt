/*
 * Checks how LicenseFile sorts license files. The file helper builds the JSON a license file
 * holds: a format, a version, a Base64 payload naming a phone and an issue date, and a Base64
 * signature. Only the format and the signature bytes vary. The test expects a file with the right
 * format but an unverifiable signature to come back NOT_VALID, and a wrong format or broken JSON
 * to come back NOT_A_LICENSE.
 */
package com.obtatra.wfsender.license

import java.time.LocalDate
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseFileTest {
    /**
     * The key the checks verify signatures against.
     */
    private val key = LicenseFile.publicKey(LicenseKey.PUBLIC)
    private val today = LocalDate.of(2026, 12, 15)

    /**
     * The default signature is 64 bytes, each set to 1, which the test expects the key to reject.
     */
    private fun file(format: String = "masjid-clock-license", signature: ByteArray = ByteArray(64) { 1 }): String {
        val payload = """{"phone":"ABCD-EFGH-23","issued":"2026-01-01","expires":null}"""
        val b64 = Base64.getEncoder()
        return """{"format":"$format","version":1,"payload":"${b64.encodeToString(payload.toByteArray())}","signature":"${b64.encodeToString(signature)}"}"""
    }

    @Test
    fun onlyASignedLicenseIsValid() {
        assertTrue(LicenseFile.looksLike(file()))
        assertEquals(LicenseResult.Invalid(LicenseFile.NOT_VALID), LicenseFile.check(file(), key, "ABCD-EFGH-23", today, null))
        // A 10-byte signature gets the same NOT_VALID answer as a wrong 64-byte one.
        assertEquals(LicenseResult.Invalid(LicenseFile.NOT_VALID), LicenseFile.check(file(signature = ByteArray(10)), key, "ABCD-EFGH-23", today, null))
        assertFalse(LicenseFile.looksLike(file(format = "other")))
        assertEquals(LicenseResult.Invalid(LicenseFile.NOT_A_LICENSE), LicenseFile.check(file(format = "other"), key, "ABCD-EFGH-23", today, null))
        // Text that is not complete JSON is NOT_A_LICENSE, the same answer as a wrong format.
        assertEquals(LicenseResult.Invalid(LicenseFile.NOT_A_LICENSE), LicenseFile.check("[1,", key, "ABCD-EFGH-23", today, null))
    }
}
