/*
 * Restores purchases through two chained asynchronous queries. The subscription query starts only
 * inside the in-app callback, so the listener is called once with both lists combined. On any
 * failure, the whole run restarts through the shared RetryHandler.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.billing.BillingAnalytics

/**
 * Queries the in-app purchases, then the subscriptions, and hands all of them to the listener. A
 * failed query is retried; when the retries give up, the listener gets the error and no purchases.
 */
class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val retryHandler: RetryHandler
) : Runnable {

    override fun run() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppResult, inAppPurchases ->
            if (inAppResult.responseCode != BillingClient.BillingResponseCode.OK) {
                onQueryFailed(inAppResult)
                return@queryPurchasesAsync
            }
            // Nested so both results are in scope. A failure here reruns the in-app query as well.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subsPurchases ->
                if (subsResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    onQueryFailed(subsResult)
                    return@queryPurchasesAsync
                }
                // In-app purchases come first in the list. All purchases get the same
                // currencyCode, and the flag records which query each one came from.
                val purchases = inAppPurchases.map { PurchaseCompat(it, currencyCode, false) } +
                    subsPurchases.map { PurchaseCompat(it, currencyCode, true) }
                listener.onPurchasesUpdate(BillingClient.BillingResponseCode.OK, purchases)
            }
        }
    }

    private fun onQueryFailed(billingResult: BillingResult) {
        // RetryHandler schedules run() after a growing wait, or calls the give-up block once its
        // retry count is used up.
        retryHandler.retry({ run() }) {
            billingAnalytics.onRestorePurchasesFailed(billingResult.responseCode, billingResult.debugMessage)
            listener.onPurchasesUpdate(billingResult.responseCode, emptyList())
        }
    }
}
