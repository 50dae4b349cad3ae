/*
 * Checks rules that need no store: BillingManager use before init, BillingResponse's mapping of
 * unknown codes, and RetryHandler's back-off.
 */
package com.eldatec.libs.billing

import com.eldatec.libs.billing.google.BillingResponse
import com.eldatec.libs.billing.google.RetryHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class BillingRulesTest {

    @Test
    fun managerMustBeInitializedFirst() {
        assertThrows(IllegalStateException::class.java) { BillingManager.getInstance() }
    }

    @Test
    fun responseCodesNotListedAreUnknown() {
        // A listed code maps to its constant; 42 is not listed, so it falls to UNKNOWN.
        assertEquals(BillingResponse.ITEM_ALREADY_OWNED, BillingResponse.getByCode(7))
        assertEquals(BillingResponse.UNKNOWN, BillingResponse.getByCode(42))
    }

    @Test
    fun retriesGiveUpAfterAFewTriesUntilReset() {
        val handler = RetryHandler(Executors.newSingleThreadScheduledExecutor())
        val tries = AtomicInteger()
        val gaveUp = CountDownLatch(1)
        // Each retry action calls attempt again, so the handler keeps rescheduling until it gives
        // up after three tries and runs the give-up action.
        fun attempt() {
            handler.retry({ tries.incrementAndGet(); attempt() }, { gaveUp.countDown() })
        }
        val started = System.nanoTime()
        attempt()
        assertEquals(true, gaveUp.await(10, TimeUnit.SECONDS))
        assertEquals(3, tries.get())
        // Waits of 200, 400 and 800 ms.
        assertEquals(true, System.nanoTime() - started >= TimeUnit.MILLISECONDS.toNanos(1400))

        // After resetWaitTime the handler retries again, with a wait short enough to run within 1
        // s.
        handler.resetWaitTime()
        val retried = CountDownLatch(1)
        handler.retry({ retried.countDown() }, { })
        assertEquals(true, retried.await(1, TimeUnit.SECONDS))
    }
}
