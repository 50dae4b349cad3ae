/*
 * Caches SkuDetails from store queries and turns them into ProductInfo or billing-flow parameters.
 * queryProductDetails only fetches; the caller must pass the result list to addProducts to store
 * it.
 */
package com.eldatec.libs.billing.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.eldatec.libs.billing.ProductInfo

/**
 * The store's products, by id, in the order they were added.
 */
class ProductsManager {

    /**
     * Insertion order lets getProductInfoList list products in the order they were first added.
     * Every method that touches this map is synchronized.
     */
    private val details = LinkedHashMap<String, SkuDetails>()

    fun queryProductDetails(
        client: BillingClient,
        type: String,
        ids: List<String>,
        onResult: (BillingResult, List<SkuDetails>) -> Unit
    ) {
        val params = SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build()
        // A null list from the store becomes an empty one, so onResult always gets a list.
        client.querySkuDetailsAsync(params) { result, list -> onResult(result, list.orEmpty()) }
    }

    @Synchronized
    fun addProducts(products: List<SkuDetails>) {
        // Re-adding an id replaces its details but keeps its original position.
        products.forEach { details[it.sku] = it }
    }

    @Synchronized
    fun isEmpty() = details.isEmpty()

    @Synchronized
    fun getProductInfo(productId: String): ProductInfo? = details[productId]?.let { toProductInfo(it) }

    @Synchronized
    fun getProductInfoList(): List<ProductInfo> = details.values.map { toProductInfo(it) }

    /** Sets the product to buy; a product not loaded sets nothing. */
    @Synchronized
    fun setDetails(builder: BillingFlowParams.Builder, productId: String) {
        details[productId]?.let { builder.setSkuDetails(it) }
    }

    /** Sets the subscription that the purchase replaces. */
    fun setUpdateParams(builder: BillingFlowParams.Builder, oldToken: String) {
        builder.setSubscriptionUpdateParams(
            BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(oldToken).build()
        )
    }

    /**
     * Maps the SkuDetails fields one to one; isSubscription is true only for the SUBS type.
     */
    private fun toProductInfo(sku: SkuDetails) = ProductInfo(
        sku.sku,
        sku.title,
        sku.price,
        sku.priceAmountMicros,
        sku.priceCurrencyCode,
        sku.type == BillingClient.SkuType.SUBS
    )
}
