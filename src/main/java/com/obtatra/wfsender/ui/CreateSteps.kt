/*
 * Groups one StepState for each create step: access, drive, files, output.
 */
package com.obtatra.wfsender.ui

data class CreateSteps(
    val access: StepState,
    val drive: StepState,
    val files: StepState,
    val output: StepState,
)
