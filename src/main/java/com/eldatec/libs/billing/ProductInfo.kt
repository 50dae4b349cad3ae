/*
 * ProductsManager fills it from SkuDetails; priceAmountMicros is the price times 1,000,000.
 */
package com.eldatec.libs.billing

data class ProductInfo(
    val productId: String,
    val title: String,
    val price: String,
    val priceAmountMicros: Long,
    val currencyCode: String,
    val isSubscription: Boolean,
)
