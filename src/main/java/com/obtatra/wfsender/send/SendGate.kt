package com.obtatra.wfsender.send

/**
 * One process-wide lock around the whole send operation. Two sends must never
 * run in parallel; the gate admits one at a time.
 */
class SendGate {
    /**
     * Volatile lets busy be read without the lock. Changes happen only in the synchronized
     * methods.
     */
    @Volatile var busy: Boolean = false
        private set

    @Synchronized
    fun tryStart(): Boolean {
        // The check and the set happen under one lock, so only one caller gets true.
        if (busy) return false
        busy = true
        return true
    }

    @Synchronized
    fun finish() {
        // Every tryStart that returned true needs exactly one finish, or no send can start again.
        busy = false
    }

    companion object {
        /** The shared gate of the running process. */
        val APP = SendGate()
    }
}
