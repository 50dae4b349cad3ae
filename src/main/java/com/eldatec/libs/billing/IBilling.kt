/*
 * Contract for one store's billing backend, covering an availability check, product and purchase
 * lookups, purchase and subscription requests, consumption, list refreshes and teardown through
 * onDestroy. Single-item lookups are nullable, so callers must handle an id with no product or
 * purchase. The longer request overloads add an optional game location and tracking map, and for
 * subscriptions an optional array of ids to replace.
 */
package com.eldatec.libs.billing

import android.app.Activity
import com.eldatec.libs.billing.internal.ConsumeOperation

/**
 * A store's billing, as [BillingManager] drives it.
 */
interface IBilling {
    fun checkIfBillingIsAvailable(): Boolean

    fun consumeProduct(consumeOperation: ConsumeOperation)

    fun getProduct(productId: String): ProductInfo?

    fun getProductsList(): List<ProductInfo>

    fun getPurchase(productId: String): PurchaseInfo?

    fun getPurchases(): List<PurchaseInfo>

    fun onDestroy()

    fun requestPurchase(productId: String, activity: Activity)

    fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?)

    fun requestSubscription(productId: String, activity: Activity)

    fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    )

    fun resetSubscriptionExpirations()

    fun updateProductsList()

    fun updatePurchasesList()
}
