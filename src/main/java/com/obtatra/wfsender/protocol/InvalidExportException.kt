package com.obtatra.wfsender.protocol

/** A program export cannot be used. */
class InvalidExportException(message: String) : Exception(message)
