package com.obtatra.wfsender.license

// What checking a license file resolves to.
sealed interface LicenseResult {
    // A genuine license matching this phone, still within its period.
    data class Valid(val license: License) : LicenseResult

    // Anything that stops it, as a message for the user.
    data class Invalid(val message: String) : LicenseResult
}
