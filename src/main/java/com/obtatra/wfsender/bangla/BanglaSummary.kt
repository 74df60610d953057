/*
 * Holds today's Bangla date, if any, and an optional year warning.
 */
package com.obtatra.wfsender.bangla

data class BanglaSummary(val date: BanglaDate?, val warning: String?)
