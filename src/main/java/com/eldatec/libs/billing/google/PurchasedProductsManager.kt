/*
 * Concurrent map shared by UpdatePurchaseHandler, which adds entries, and PurchaseConsumer, which
 * removes them.
 */
package com.eldatec.libs.billing.google

import java.util.concurrent.ConcurrentHashMap

/**
 * The purchases known to the store, by product id.
 */
class PurchasedProductsManager {

    private val purchases = ConcurrentHashMap<String, PurchaseCompat>()

    fun addPurchase(purchase: PurchaseCompat) {
        // Holds one entry per product id; a later purchase of the same id replaces the earlier
        // one.
        purchases[purchase.productId] = purchase
    }

    fun removePurchase(productId: String) {
        purchases.remove(productId)
    }

    fun clearPurchases() {
        purchases.clear()
    }

    fun getPurchase(productId: String): PurchaseCompat? = purchases[productId]

    /**
     * Returns a copy, so later changes do not show up in it.
     */
    fun getPurchasedProducts(): List<PurchaseCompat> = purchases.values.toList()
}
