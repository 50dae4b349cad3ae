/*
 * The defaults let PurchaseInfo("") stand for no product; PurchaseUpdatedListener fills
 * responseCode on failed flows.
 */
package com.eldatec.libs.billing

data class PurchaseInfo(
    val productId: String,
    val orderId: String = "",
    val token: String = "",
    val currencyCode: String = "",
    val purchaseTime: Long = 0,
    val isSubscription: Boolean = false,
    val responseCode: Int = 0,
)
