/*
 * The retry state is shared by every caller: the count and the wait are not kept per action.
 */
package com.eldatec.libs.billing.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs an action again after a wait that doubles each time; after [MAX_RETRIES] it gives up.
 */
class RetryHandler(private val scheduler: ScheduledExecutorService) {

    companion object {
        private const val INITIAL_WAIT_MS = 200L
        private const val MAX_RETRIES = 3
    }

    private var waitTime = INITIAL_WAIT_MS
    private var retries = 0

    @Synchronized
    fun retry(action: () -> Unit, onGiveUp: () -> Unit) {
        if (retries >= MAX_RETRIES) {
            // onGiveUp runs on the caller's thread while the lock is held.
            onGiveUp()
            return
        }
        retries++
        scheduler.schedule(Runnable { action() }, waitTime, TimeUnit.MILLISECONDS)
        // The waits run 200, 400, then 800 ms, and the fourth call after that gives up until
        // resetWaitTime is called.
        waitTime *= 2
    }

    @Synchronized
    fun resetWaitTime() {
        waitTime = INITIAL_WAIT_MS
        retries = 0
    }
}
