/*
 * Maps the billing library's integer response codes to enum constants with readable labels, which
 * are used in analytics and log messages.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode

/**
 * The store's response codes with a label for logs and analytics; [UNKNOWN] for codes not listed.
 */
enum class BillingResponse(val code: Int, val label: String) {
    SERVICE_DISCONNECTED(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected"),
    OK(BillingResponseCode.OK, "OK"),
    USER_CANCELED(BillingResponseCode.USER_CANCELED, "User canceled"),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE, "Service unavailable"),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable"),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable"),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR, "Developer error"),
    ERROR(BillingResponseCode.ERROR, "Error"),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"),
    /**
     * Int.MIN_VALUE keeps this constant apart from the listed codes; it serves as the fallback of
     * getByCode.
     */
    UNKNOWN(Int.MIN_VALUE, "Unknown");

    companion object {
        /**
         * Scans the constants in declaration order for the first one with an equal code. For
         * example, getByCode(BillingResponseCode.OK) gives OK, and a code that is not listed gives
         * UNKNOWN.
         */
        @JvmStatic
        fun getByCode(code: Int): BillingResponse = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
