package com.obtatra.wfsender.protocol

/** The reason carried by [ClockResult.Failed]. */
enum class ClockFailure { NO_ANSWER, REJECTED, NETWORK }
