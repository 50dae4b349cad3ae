// Stand-in for the Xiaomi store's billing and sign-in, which are not part of this project: a store
// that is not there. Billing is unavailable, it has no products and no purchases; requests and
// consumes are logged and do nothing, and nobody is signed in.
package com.eldatec.libs.billing.xiaomi

import android.app.Activity
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger

class XiaomiBilling : IBilling {

    fun authenticateOnMiCenter() {
        Logger.log(this, "No Mi Center here: nobody is signed in")
    }

    override fun checkIfBillingIsAvailable() = false

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        Logger.log(this, "No store here: not consuming %s", consumeOperation.productId)
    }

    override fun getProduct(productId: String): ProductInfo? = null

    override fun getProductsList(): List<ProductInfo> = emptyList()

    override fun getPurchase(productId: String): PurchaseInfo? = null

    override fun getPurchases(): List<PurchaseInfo> = emptyList()

    override fun onDestroy() {
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        Logger.log(this, "No store here: not buying %s", productId)
    }

    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        requestPurchase(productId, activity)
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        requestPurchase(productId, activity)
    }

    override fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    ) {
        requestPurchase(productId, activity)
    }

    override fun resetSubscriptionExpirations() {
    }

    override fun updateProductsList() {
    }

    override fun updatePurchasesList() {
    }
}
