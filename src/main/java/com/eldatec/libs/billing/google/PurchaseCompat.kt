/*
 * Copies the fields the library uses from a store Purchase when constructed, and adds the currency
 * and kind of product.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.billing.PurchaseInfo

/**
 * A store purchase with the currency and kind of its product.
 */
class PurchaseCompat(purchase: Purchase, val currencyCode: String, val isSubscription: Boolean) {
    /**
     * Only the first product id is kept; first() throws NoSuchElementException if skus is empty.
     */
    val productId: String = purchase.skus.first()
    val token: String = purchase.purchaseToken
    val orderId: String = purchase.orderId
    val purchaseTime: Long = purchase.purchaseTime
    val isAcknowledged: Boolean = purchase.isAcknowledged
    /**
     * A pending purchase gives false here.
     */
    val isPurchased: Boolean = purchase.purchaseState == Purchase.PurchaseState.PURCHASED

    fun toPurchaseInfo() = PurchaseInfo(productId, orderId, token, currencyCode, purchaseTime, isSubscription)
}
