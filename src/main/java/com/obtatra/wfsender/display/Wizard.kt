package com.obtatra.wfsender.display

/** The wizard's steps, in order. The inputs step comes first only when there are inputs. */
fun wizardSteps(hasInputs: Boolean): List<WizardStep> =
    if (hasInputs) {
        // Indices shift by one with inputs. Index 0, which stepAfterSend returns to, is INPUTS
        // here and CONNECT otherwise.
        listOf(WizardStep.INPUTS, WizardStep.CONNECT, WizardStep.TIME, WizardStep.SEND)
    } else {
        listOf(WizardStep.CONNECT, WizardStep.TIME, WizardStep.SEND)
    }

/** Whether the "Next" button is enabled on the given step. */
fun canGoNext(step: WizardStep, found: Boolean, inputsValid: Boolean): Boolean = when (step) {
    // Next waits for a found card on CONNECT and valid inputs on INPUTS.
    WizardStep.CONNECT -> found
    WizardStep.INPUTS -> inputsValid
    WizardStep.TIME -> true
    // SEND is last, so Next is never enabled there.
    WizardStep.SEND -> false
}

/**
 * When no card is found while idle on a step past the connect step, go back
 * to the connect step; otherwise stay on the current step.
 */
fun stepAfterConnection(current: Int, connect: Int, found: Boolean, idle: Boolean): Int =
    if (!found && idle && current > connect) connect else current

/**
 * After a send: success goes back to the first step; a failure stays on the
 * current step.
 */
fun stepAfterSend(success: Boolean, current: Int): Int = if (success) 0 else current

/**
 * The nearby-clock picker is shown when no card is found, or when the found
 * card belongs to another tab.
 */
fun showNearby(found: Boolean, cardTab: DisplayTab?, tab: DisplayTab): Boolean =
    !found || (cardTab != null && cardTab != tab)
