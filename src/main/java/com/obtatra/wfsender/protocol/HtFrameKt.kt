@file:JvmName("HtFrameKt")

package com.obtatra.wfsender.protocol

/** Lower-case hex, space-separated. */
fun ByteArray.toHex(): String = joinToString(" ") { "%02x".format(it) }
