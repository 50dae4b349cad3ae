/*
 * Turns the store's purchase-flow callback into work on GoogleBilling's executor.
 * setCurrentProduct and setCurrencyCode record the flow in progress before it starts. attach must
 * be called before the first update, because both lateinit fields are read then. Successful
 * updates go to UpdatePurchaseHandler; failures are reported here to analytics and to the
 * listener.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo

/**
 * Receives the results of billing flows for the product being bought.
 */
class PurchaseUpdatedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener
) : PurchasesUpdatedListener {

    private lateinit var googleBilling: GoogleBilling
    private lateinit var purchaseHandler: UpdatePurchaseHandler

    /**
     * Volatile so the callback thread sees values set on other threads; PurchaseInfo("") stands
     * for no product set.
     */
    @Volatile
    private var currentProduct = PurchaseInfo("")

    @Volatile
    private var currencyCode = ""

    /** The billing whose executor runs the updates, and the handler of successful ones. */
    internal fun attach(googleBilling: GoogleBilling, purchaseHandler: UpdatePurchaseHandler) {
        this.googleBilling = googleBilling
        this.purchaseHandler = purchaseHandler
    }

    fun setCurrentProduct(info: PurchaseInfo) {
        currentProduct = info
    }

    fun setCurrencyCode(code: String) {
        currencyCode = code
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Snapshots both values on the callback thread, so a later setCurrentProduct cannot change
        // which product this update is reported for.
        val product = currentProduct
        val currency = currencyCode
        // The billing's one thread serializes purchase updates.
        googleBilling.getExecutor().execute {
            val responseCode = billingResult.responseCode
            if (responseCode == BillingResponseCode.OK && purchases != null) {
                // Every purchase in the update takes the current product's subscription flag and
                // the snapshotted currency.
                val compats = purchases.map { PurchaseCompat(it, currency, product.isSubscription) }
                // false marks this as a live purchase rather than a restore, so no restore
                // analytics are sent.
                purchaseHandler.handlePurchasesUpdate(responseCode, compats, false)
                return@execute
            }
            val productId = product.productId
            var result = BillingListener.PurchaseResult.FAILED
            // Only USER_CANCELED becomes CANCELED. Every other code, including OK with a null
            // list, reports FAILED.
            when (responseCode) {
                BillingResponseCode.USER_CANCELED -> {
                    billingAnalytics.onPurchaseFailed_UserCanceled(productId)
                    result = BillingListener.PurchaseResult.CANCELED
                }
                BillingResponseCode.ITEM_ALREADY_OWNED -> billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, null)
                BillingResponseCode.ITEM_UNAVAILABLE -> billingAnalytics.onPurchaseFailedItemUnavailable(productId)
                else -> billingAnalytics.onPurchaseFailed_GeneralIssue(productId, responseCode, billingResult.debugMessage)
            }
            // The listener gets the snapshotted product with the store's response code added
            // through copy.
            billingListener.onPurchaseFinished(product.copy(responseCode = responseCode), result)
        }
    }
}
