/*
 * Product and order of a consume, passed to onConsumeFinished.
 */
package com.eldatec.libs.billing

data class ConsumeInfo(val productId: String, val orderId: String)
