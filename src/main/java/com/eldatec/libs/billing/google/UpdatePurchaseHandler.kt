/*
 * Processes store purchase lists from live flows and from restores. Every purchase is recorded in
 * PurchasedProductsManager. Completed, unacknowledged purchases are reported as succeeded, sent to
 * ReceiptVerifier, and acknowledged with the store only if found valid; after that, the listener
 * hears SUCCESS.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.core.Logger

/**
 * Keeps the purchases that the store reports, and verifies and acknowledges the new ones.
 */
class UpdatePurchaseHandler(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val receiptVerifier: ReceiptVerifier
) {

    fun handlePurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, isRestore: Boolean) {
        // A failed update is only logged: the listener hears nothing and stored purchases are
        // kept.
        if (resultCode != BillingClient.BillingResponseCode.OK) {
            Logger.log(this, "Purchases update failed: %s", BillingResponse.getByCode(resultCode).label)
            return
        }
        for (purchase in purchases) {
            // Recorded before the state check, so pending purchases are in the map too.
            purchasedProductsManager.addPurchase(purchase)
            if (!purchase.isPurchased) {
                // A pending purchase waits until the store reports it purchased.
                Logger.log(this, "Purchase pending; productId=%s", purchase.productId)
                continue
            }
            // Restored purchases are reported even when they are already acknowledged.
            if (isRestore) billingAnalytics.onPurchaseRestored(purchase.productId, purchase.orderId)
            // An acknowledged purchase skips verification, and the listener gets no call for it.
            if (!purchase.isAcknowledged) verifyAndAcknowledge(purchase)
        }
        // Sent after the loop, even when the list is empty.
        if (isRestore) billingAnalytics.onRestorePurchasesSucceeded()
    }

    private fun verifyAndAcknowledge(purchase: PurchaseCompat) {
        val info = purchase.toPurchaseInfo()
        // Reported before verification, so a purchase the server later rejects has still been
        // counted here.
        billingAnalytics.onPurchaseSucceeded(purchase.productId, purchase.orderId, purchase.purchaseTime, "PURCHASED")
        receiptVerifier.verify(info) { valid ->
            if (!valid) {
                // An invalid or unanswered receipt ends with FAILED, and the purchase is left
                // unacknowledged.
                billingListener.onPurchaseFinished(info, BillingListener.PurchaseResult.FAILED)
                return@verify
            }
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.token).build()
            billingClient.acknowledgePurchase(params) { result ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingAnalytics.onPurchaseAcknowledged(purchase.productId)
                } else {
                    billingAnalytics.onPurchaseAcknowledgedFailed(purchase.productId, result.responseCode, result.debugMessage)
                }
                billingAnalytics.onPurchaseFlowCompleted(purchase.productId, purchase.orderId)
                // Reached whether or not the acknowledgement succeeded, so the listener hears
                // SUCCESS once the receipt is valid.
                billingListener.onPurchaseFinished(info, BillingListener.PurchaseResult.SUCCESS)
            }
        }
    }
}
