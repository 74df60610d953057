package com.obtatra.wfsender.about

/**
 * Static identity strings used in the about text and when composing the
 * support email.
 */
object About {
    /**
     * Shown in the about text and at the start of the support email subject.
     */
    const val APP_NAME: String    = "Masjid Clock"
    const val DESCRIPTION: String = "Sends dates, prayer times, and the clock to Huidu WF LED displays."
    const val COPYRIGHT: String   = "© 2026 Northwind Software. All rights reserved."
    const val SUPPORT_EMAIL: String = "support@mail.example"

    /** "Version 1.2.3 (45)" */
    fun version(name: String, code: Int): String =
        "Version $name ($code)"

    /**
     * Subject line for the support email.
     * Example: "Masjid Clock 1.2.3 (45): support"
     */
    fun supportSubject(name: String, code: Int): String =
        "$APP_NAME $name ($code): support"
}
