/*
 * Fans one BillingListener call out to many: each callback loops over the registered listeners in
 * the order they were added.
 */
package com.eldatec.libs.billing

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A [BillingListener] that forwards each call to the listeners added to it.
 */
class ListenersWrapper : BillingListener {

    /**
     * A copy-on-write list iterates over a snapshot, so a listener may add or remove listeners
     * during a callback. A listener added twice is called twice.
     */
    private val listeners = CopyOnWriteArrayList<BillingListener>()

    fun add(listener: BillingListener) {
        listeners.add(listener)
    }

    /**
     * Removes one occurrence and returns whether the listener was present.
     */
    fun remove(listener: BillingListener): Boolean = listeners.remove(listener)

    override fun onBillingStarted(success: Boolean) {
        listeners.forEach { it.onBillingStarted(success) }
    }

    override fun onProductsUpdateFinished(success: Boolean) {
        listeners.forEach { it.onProductsUpdateFinished(success) }
    }

    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) {
        listeners.forEach { it.onPurchaseFinished(purchaseInfo, result) }
    }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        listeners.forEach { it.onConsumeFinished(consumeInfo, success) }
    }
}
