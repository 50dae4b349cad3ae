/*
 * Holds one product id, fixed at construction and exposed read-only.
 */
package com.eldatec.libs.billing.internal

class ConsumeOperation(val productId: String)
