/*
 * Callbacks report each billing step's outcome. ListenersWrapper forwards one call to every
 * registered listener, and PurchaseUpdatedListener maps USER_CANCELED to CANCELED.
 */
package com.eldatec.libs.billing

/**
 * What a game hears of billing, through [BillingManager.addListener].
 */
interface BillingListener {
    fun onBillingStarted(success: Boolean)

    fun onProductsUpdateFinished(success: Boolean)

    fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: PurchaseResult)

    fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean)

    enum class PurchaseResult { SUCCESS, CANCELED, FAILED }
}
