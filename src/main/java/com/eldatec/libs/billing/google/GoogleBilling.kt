/*
 * Wraps a connected BillingClient behind IBilling. The constructor starts the connection, and work
 * asked for before setup is parked under a tag. A successful setup runs setupListener and then the
 * parked work, in order, on one single-thread executor. Purchase and subscription requests first
 * make sure product details are loaded, then register the current product and launch the billing
 * flow. The product list is built by querying SUBS and then INAPP details, merging both and taking
 * the currency from the result. Purchase queries go through PurchaseQuery, and their results are
 * handed to the UpdatePurchaseHandler.
 */
package com.eldatec.libs.billing.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.products.ProductsManager
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger
import java.util.UUID
import java.util.concurrent.Executors

@Suppress("TooManyFunctions")
internal class GoogleBilling(
    private val billingClient: BillingClient,
    private val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    private val purchaseHandler: UpdatePurchaseHandler,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val validator: ReceiptVerifier,
    private val purchaseConsumer: PurchaseConsumer,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler,
    private val debug: Boolean,
    private val productsManager: ProductsManager,
    private val subscriptionCache: SubscriptionCache
) : IBilling {

    /**
     * One worker thread, so queued runnables run one at a time in the order they are submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Keyed by tag, so a later request with the same tag replaces the earlier one rather than
     * adding to it. The map keeps insertion order, which sets the order in which the entries are
     * drained.
     */
    private val pendingOperations = mutableMapOf<String, Runnable>()
    /**
     * Replaced by the currency of the first loaded product. Each PurchaseQuery captures the value
     * current when it is created.
     */
    private var currencyCode = ""
    /**
     * Lazy, so the same runnable instance is reused every time setup finishes with OK.
     */
    private val setupListener: Runnable by lazy {
        object : Runnable {
            override fun run() {
                billingListener.onBillingStarted(checkIfBillingIsAvailable())
                if (checkIfBillingIsAvailable()) {
                    startProductsListUpdate()
                    // The stored purchases are emptied before the new query is issued.
                    purchasedProductsManager.clearPurchases()
                    queryPurchases(object : OnQueryPurchasesListener {
                        override fun onPurchasesUpdate(
                            resultCode: Int,
                            purchases: List<PurchaseCompat>
                        ) {
                            // Passes false as the last flag, where defaultQueryListener passes
                            // true for queries started by updatePurchasesList.
                            purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false)
                        }
                    })
                }
            }
        }
    }

    // Operations requested before the client is connected are queued by tag and run once setup finishes.
    private fun executeWhenInitialized(tag: String, runnable: Runnable) {
        // Readiness of the client decides between running the work now and parking it.
        if (checkIfBillingIsAvailable()) {
            executor.execute(runnable)
        } else {
            // Example: two consumeProduct calls made before connection both use the tag
            // "queryPurchases", so only the second listener's query runs after setup.
            pendingOperations[tag] = runnable
        }
    }

    private val defaultQueryListener: OnQueryPurchasesListener by lazy {
        object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, true)
            }
        }
    }

    init {
        // The connection is started once, here. A disconnect is only logged.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Logger.log(this@GoogleBilling, "onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val resultCode = billingResult.responseCode
                Logger.log(
                    this@GoogleBilling,
                    "onBillingSetupFinished resultCode: ${BillingResponse.getByCode(resultCode).label}"
                )
                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    retryHandler.resetWaitTime()
                    // Submitted before the parked operations, so on the single worker thread setup
                    // always runs first.
                    executor.execute(setupListener)
                    for (entry in pendingOperations.entries) {
                        executor.execute(entry.value)
                    }
                    // Cleared only after every entry has been submitted. On a failed setup nothing
                    // is cleared, so parked work stays queued.
                    pendingOperations.clear()
                } else {
                    billingAnalytics.onInitializationFailed(
                        "${billingResult.responseCode} " +
                            BillingResponse.getByCode(billingResult.responseCode).label,
                        billingResult.debugMessage
                    )
                }
            }
        })
    }

    @Synchronized
    override fun onDestroy() {
        validator.stopVerifier()
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        // Defaults to no game location and an empty tracking map.
        requestPurchase(productId, activity, null, mapOf())
    }

    override fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?
    ) {
        // The body runs on the caller's thread when products are already loaded. Otherwise it runs
        // inside the product-details callback once loading succeeds.
        executeWhenProductsLoaded(object : Runnable {
            override fun run() {
                Logger.log(this@GoogleBilling, "Requesting purchase; productId=$productId")
                try {
                    // Copies the map, so adding purchase_attempt_id never changes the caller's
                    // map.
                    val params = customTrackingParams?.toMutableMap() ?: mutableMapOf()
                    setupPurchase(productId, gameLocation, params, false)
                } catch (e: ProductNotAvailableException) {
                    // setupPurchase has already reported the failure to analytics and the
                    // listener, so the request simply stops here.
                    return
                }
                val purchaseParams = BillingFlowParams.newBuilder()
                // Fills the builder with the stored details for this product id.
                productsManager.setDetails(purchaseParams, productId)
                launchBillingFlow(productId, activity, purchaseParams)
            }
        })
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        requestSubscription(productId, activity, null, mapOf(), null)
    }

    override fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    ) {
        executeWhenProductsLoaded(object : Runnable {
            override fun run() {
                Logger.log(this@GoogleBilling, "Requesting subscription; productId=$productId")
                try {
                    val params = customTrackingParams?.toMutableMap() ?: mutableMapOf()
                    setupPurchase(productId, gameLocation, params, true)
                } catch (e: ProductNotAvailableException) {
                    return
                }
                val purchaseParams = BillingFlowParams.newBuilder()
                productsManager.setDetails(purchaseParams, productId)

                // Only the first id to replace is used. Update params are added only when a stored
                // purchase with a non-empty token is found for it.
                idsToReplace?.getOrNull(0).orEmpty().let {
                    val purchaseToken = getPurchase(it)?.token
                    if (!purchaseToken.isNullOrEmpty())
                        productsManager.setUpdateParams(purchaseParams, purchaseToken)
                }

                launchBillingFlow(productId, activity, purchaseParams)
            }
        })
    }

    private fun executeWhenProductsLoaded(runnable: Runnable) {
        // With an empty product list a load is started, and the runnable becomes its completion.
        // Retries started by handleProductsListUpdateError pass no completion, so the runnable
        // runs only if this load succeeds on its first pass.
        if (productsManager.isEmpty()) {
            startProductsListUpdate {
                runnable.run()
            }
        } else {
            runnable.run()
        }
    }

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val productId = consumeOperation.productId
        billingAnalytics.onConsumeRequested(productId)
        Logger.log(this, "Consuming product; productId=%s", productId)

        // Purchases are queried fresh rather than read from purchasedProductsManager.
        queryPurchases(object : OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>) {
                // If several purchases share the product id, the first one is consumed.
                val purchase = purchases.firstOrNull { it.productId == productId }

                if (purchase != null) {
                    // When getConsumeRunnable gives null, nothing runs and the listener is not
                    // called.
                    startConsumeFlow(purchase)
                } else {
                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase")
                    val consumeInfo =
                        ConsumeInfo(productId, "order_id_not_provided")
                    // With no matching purchase, the listener gets a failed result that carries a
                    // placeholder order id.
                    billingListener.onConsumeFinished(consumeInfo, false)
                }
            }
        })
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(customPlayerIdProvider)
    }

    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        validator.setPayloadBuilder(payloadBuilder)
        subscriptionVerifier.setPayloadBuilder(payloadBuilder)
    }

    /**
     * executeWhenInitialized uses this to decide whether work runs now or waits for setup.
     */
    override fun checkIfBillingIsAvailable(): Boolean = billingClient.isReady

    internal fun getExecutor() = executor

    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this, "Retrieving product; productId=$productId")
        return productsManager.getProductInfo(productId)
    }

    override fun getProductsList(): List<ProductInfo> = productsManager.getProductInfoList()

    /**
     * Reads the local list. That list is emptied at setup and by updatePurchasesList, so this can
     * be null until the following query refills it.
     */
    override fun getPurchase(productId: String) = purchasedProductsManager.getPurchase(productId)?.toPurchaseInfo()

    override fun getPurchases() = purchasedProductsManager.getPurchasedProducts().map { it.toPurchaseInfo() }

    fun setAdId(adId: String) {
        validator.setAdId(adId)
    }

    private fun handleProductsListUpdateError(billingResult: BillingResult) {
        // The first lambda re-runs the whole SUBS-then-INAPP load. The second reports the failure
        // to analytics and tells the listener the update did not succeed.
        retryHandler.retry(
            { startProductsListUpdate() },
            {
                billingAnalytics.onProductQueryFailed(
                    "${billingResult.responseCode} " +
                        BillingResponse.getByCode(billingResult.responseCode).label,
                    billingResult.debugMessage
                )
                billingListener.onProductsUpdateFinished(false)
            }
        )
    }

    private fun isProductAvailable(productId: String): Boolean {
        // A product counts as available only when the products manager holds details for it.
        return getProduct(productId) != null
    }

    private fun launchBillingFlow(productId: String, activity: Activity, purchaseParams: BillingFlowParams.Builder) {
        Logger.log(this, "Google billing launching purchase")
        // Only a non-OK result from the launch call itself is handled here. It is reported as
        // FAILED, with empty strings in the two fields after the product id.
        val billingResult = billingClient.launchBillingFlow(activity, purchaseParams.build())
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, billingResult.responseCode, billingResult.debugMessage)
            billingListener.onPurchaseFinished(
                PurchaseInfo(
                    productId,
                    "",
                    "",
                    responseCode = billingResult.responseCode
                ),
                BillingListener.PurchaseResult.FAILED
            )
        }
    }

    private fun queryPurchases(listener: OnQueryPurchasesListener) {
        // Each call builds a new PurchaseQuery with its own RetryHandler on a new one-thread
        // scheduled pool. Every query shares the tag "queryPurchases" while parked.
        executeWhenInitialized(
            "queryPurchases",
            PurchaseQuery(
                billingClient, billingAnalytics, listener, currencyCode,
                RetryHandler(Executors.newScheduledThreadPool(1))
            )
        )
    }

    private fun sendProductNotFoundEvent(productId: String, gameLocation: String?) {
        billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
        billingListener.onPurchaseFinished(PurchaseInfo(productId = productId), BillingListener.PurchaseResult.FAILED)
    }

    private fun setCurrency(currency: String) {
        // Analytics takes the first currency it is given. The local code and purchaseUpdated get
        // every new value.
        if (!billingAnalytics.isCurrencySet) billingAnalytics.setCurrency(currency)
        setCurrencyCode(currency)
    }

    private fun setCurrencyCode(currencyCode: String) {
        this.currencyCode = currencyCode
        purchaseUpdated.setCurrencyCode(currencyCode)
    }

    private fun setupPurchase(
        productId: String,
        gameLocation: String?,
        customTrackingParams: MutableMap<String, String>,
        isSubs: Boolean
    ) {
        // A caller-supplied attempt id is kept. Otherwise a random UUID is added, so the events of
        // one attempt share it.
        if (customTrackingParams["purchase_attempt_id"] == null) {
            customTrackingParams["purchase_attempt_id"] = UUID.randomUUID().toString()
        }
        // Reported before the availability check, so a missing product produces both an initiated
        // event and a not-found event.
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)
        if (!isProductAvailable(productId)) {
            // Resets the retry wait time before reporting the missing product.
            retryHandler.resetWaitTime()
            sendProductNotFoundEvent(productId, gameLocation)
            // The caller catches this exception to stop the purchase flow.
            throw ProductNotAvailableException()
        }
        // Recorded on purchaseUpdated before the billing flow is launched.
        purchaseUpdated.setCurrentProduct(PurchaseInfo(productId, isSubscription = isSubs))
    }

    private fun startConsumeFlow(purchase: PurchaseCompat) {
        purchaseConsumer.getConsumeRunnable(purchase)?.let {
            // The product id in the tag keeps parked consumes of different products apart. A
            // repeated consume of the same product replaces the parked one.
            executeWhenInitialized("consume${purchase.productId}", it)
        }
    }

    private fun startProductsListUpdate(onComplete: () -> Unit = {}) {
        executeWhenInitialized("updateProducts", object : Runnable {
            override fun run() {
                // With no product ids nothing is queried, the listener is not called, and
                // onComplete never runs.
                if (productIds.isNotEmpty()) {
                    // SUBS details are fetched first. INAPP details are fetched only if SUBS
                    // returned OK, and an error at either step goes to the retry path.
                    productsManager.queryProductDetails(
                        billingClient,
                        BillingClient.SkuType.SUBS,
                        productIds
                    ) { billingResult, subsProductDetails ->
                        val resultCode = billingResult.responseCode
                        Logger.log(
                            this@GoogleBilling,
                            "onSkuDetailsResponse(SUBS) resultCode: ${BillingResponse.getByCode(resultCode).label}"
                        )
                        if (resultCode != BillingClient.BillingResponseCode.OK) {
                            handleProductsListUpdateError(billingResult)
                            return@queryProductDetails
                        }
                        productsManager.queryProductDetails(
                            billingClient,
                            BillingClient.SkuType.INAPP,
                            productIds
                        ) { inAppBillingResult, inAppProductDetails ->
                            val responseCode = inAppBillingResult.responseCode
                            Logger.log(
                                this@GoogleBilling,
                                "onSkuDetailsResponse(INAPP) response code: ${BillingResponse.getByCode(responseCode).label}"
                            )
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                retryHandler.resetWaitTime()
                                // In-app details come first. Example: 3 in-app and 2 subscription
                                // details give a list of 5.
                                val productList = inAppProductDetails + subsProductDetails
                                Logger.log(
                                    this@GoogleBilling,
                                    "Adding products, totalling ${productList.size} products"
                                )
                                productsManager.addProducts(productList)
                                // The currency comes from the first entry of the stored product
                                // list, if there is one.
                                getProductsList().firstOrNull()?.currencyCode?.let { setCurrency(it) }
                                billingListener.onProductsUpdateFinished(true)
                                // Runs after the listener has been told about the success, so
                                // waiting requests see loaded products.
                                onComplete()
                            } else {
                                handleProductsListUpdateError(inAppBillingResult)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun updatePurchasesList() {
        // Local state is cleared before the query starts, so the restore rebuilds the validator,
        // purchase list and subscription expirations from the query's results.
        executeWhenInitialized("updatePurchases", object : Runnable {
            override fun run() {
                Logger.log(this@GoogleBilling, "Updating purchases")
                validator.removeAllPurchases()
                purchasedProductsManager.clearPurchases()
                resetSubscriptionExpirations()
                billingAnalytics.onRestorePurchasesRequested()
                // Called on the executor while the client is ready, so the query is queued behind
                // this runnable.
                queryPurchases(defaultQueryListener)
            }
        })
    }

    override fun updateProductsList() {
        Logger.log(this, "Updating product list")
        // The wait time is reset so a manual refresh does not inherit an earlier delay.
        retryHandler.resetWaitTime()
        startProductsListUpdate()
    }

    override fun resetSubscriptionExpirations() {
        try {
            validator.removeAllSubscriptions()
            subscriptionCache.resetSubscriptionExpirations()
        } catch (e: Exception) {
            // In debug builds a failure is rethrown wrapped in a RuntimeException. Otherwise it is
            // only logged as a warning.
            if (debug) {
                throw RuntimeException(e)
            } else {
                Logger.warn(this, e)
            }
        }
    }
}
