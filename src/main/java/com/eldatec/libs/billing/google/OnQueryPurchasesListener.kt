/*
 * PurchaseQuery calls it with OK and every purchase, or with a failure code and an empty list.
 */
package com.eldatec.libs.billing.google

interface OnQueryPurchasesListener {
    fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>)
}
