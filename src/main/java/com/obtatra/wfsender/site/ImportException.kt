package com.obtatra.wfsender.site

/** Why a received file could not be imported. */
class ImportException(message: String) : Exception(message)
