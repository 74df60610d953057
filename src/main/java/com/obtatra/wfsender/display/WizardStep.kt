package com.obtatra.wfsender.display

/** Steps of the send wizard. */
enum class WizardStep { CONNECT, INPUTS, TIME, SEND }
