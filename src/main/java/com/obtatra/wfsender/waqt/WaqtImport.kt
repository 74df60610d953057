package com.obtatra.wfsender.waqt

import java.time.LocalDateTime

/** A decoded import alongside the values currently in use. */
data class WaqtImport(val values: WaqtValues, val current: WaqtValues, val allPast: Boolean) {
    companion object {
        /**
         * A file with no changes is never allPast, and current plays no part in the test.
         */
        fun of(current: WaqtValues, values: WaqtValues, now: LocalDateTime): WaqtImport = WaqtImport(
            values = values,
            current = current,
            // True when the file has changes but all of them are already past.
            allPast = values.changes.isNotEmpty() && WaqtInput.merged(values, now).changes.isEmpty(),
        )
    }
}
