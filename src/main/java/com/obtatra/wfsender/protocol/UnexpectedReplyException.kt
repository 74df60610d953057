package com.obtatra.wfsender.protocol

/** Thrown when a reply violates the protocol structure. */
internal class UnexpectedReplyException(message: String) : Exception(message)
