/*
 * Turns a purchase into a deferred consume request. The caller runs the returned Runnable. When
 * the store answers, analytics are updated, the product is dropped from PurchasedProductsManager
 * on success, and the listener is told either way.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo

/**
 * Consumes purchased in-app products, so that they can be bought again.
 */
class PurchaseConsumer(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager
) {

    /** Null for a subscription or a purchase that is not purchased. */
    fun getConsumeRunnable(purchase: PurchaseCompat): Runnable? {
        if (purchase.isSubscription || !purchase.isPurchased) return null
        return Runnable {
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.token).build()
            // The callback runs when the store answers; the purchase token identifies what is
            // consumed.
            billingClient.consumeAsync(params) { result, _ ->
                val consumeInfo = ConsumeInfo(purchase.productId, purchase.orderId)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingAnalytics.onConsumeSucceeded(purchase.productId)
                    // Removing the entry keeps getPurchase from reporting a product that can now
                    // be bought again.
                    purchasedProductsManager.removePurchase(purchase.productId)
                    billingListener.onConsumeFinished(consumeInfo, true)
                } else {
                    // The failure label comes from BillingResponse, which gives UNKNOWN for codes
                    // it does not list. The purchase stays in PurchasedProductsManager.
                    billingAnalytics.onConsumeFailed(purchase.productId, BillingResponse.getByCode(result.responseCode).label)
                    billingListener.onConsumeFinished(consumeInfo, false)
                }
            }
        }
    }
}
