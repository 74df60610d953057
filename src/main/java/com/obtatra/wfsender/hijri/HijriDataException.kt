package com.obtatra.wfsender.hijri

/** The embedded Hijri data is missing or does not fit together. */
class HijriDataException(message: String) : Exception(message)
