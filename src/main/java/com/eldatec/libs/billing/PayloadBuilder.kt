/*
 * When set, SubscriptionVerifier.buildPayload uses its string instead of the default JSON.
 */
package com.eldatec.libs.billing

/**
 * Builds the payload that is sent to the receipt server for a purchase.
 */
interface PayloadBuilder {
    fun build(purchase: PurchaseInfo, playerId: String?, adId: String?): String
}
