package com.eldatec.libs.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.google.PurchaseConsumer
import com.eldatec.libs.billing.google.PurchaseUpdatedListener
import com.eldatec.libs.billing.google.PurchasedProductsManager
import com.eldatec.libs.billing.google.RetryHandler
import com.eldatec.libs.billing.google.SubscriptionCache
import com.eldatec.libs.billing.google.UpdatePurchaseHandler
import com.eldatec.libs.billing.google.products.ProductsManager
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.billing.xiaomi.XiaomiBilling
import com.eldatec.libs.core.Logger
import java.util.concurrent.Executors

/**
 * Class to use as singleton.
 *
 * Constructing an instance registers it as the one returned by [getInstance].
 *
 * @property sharedPrefs The preferences to use to store data.
 * @property billing An implementation of [IBilling] to perform the actual purchases.
 * @property listenersWrapper A [ListenersWrapper] to be used to broadcast to other listeners.
 * @property isPayingUser A boolean that lets this Manager know if the current user is a paying user.
 *
 * @param sharedPrefs Preferences to use.
 * @param billing An implementation of [IBilling] to use.
 * @param payingUser A boolean that lets this Manager know if the current user is a paying
 * user. You can set this value after.
 * If not set (`null`), the stored value is used, or `false` if none is stored.
 * @param type An instance of [BillingManagerType] to know the Manager Type we are working with
 */

class BillingManager(
    private val sharedPrefs: SharedPreferences,
    private val billing: IBilling,
    payingUser: Boolean?,
    private val listenersWrapper: ListenersWrapper,
    internal val type: BillingManagerType = BillingManagerType.NONE,
) {

    companion object {
        const val PREF_PAYING_USER = "pu"
        const val PREFS_NAME = "billing"

        /**
         * Holds the most recently constructed manager; each new construction replaces it.
         */
        private var instance: BillingManager? = null

        @JvmStatic
        fun getInstance(): BillingManager {
            // Throws until some BillingManager has been constructed.
            return instance ?: throw IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).")
        }

        /**
         * Builds a manager over Google Play Billing, which connects at once; the stored paying-user
         * flag is kept.
         *
         * @param productIds The ids of the products and subscriptions to load.
         * @param receiptServerUrl Where purchases are sent to be verified.
         * @param debug Whether failures that are only logged otherwise throw.
         */
        @JvmStatic
        fun init(
            context: Context,
            productIds: List<String>,
            receiptServerUrl: String,
            analyticsManager: AnalyticsManager,
            debug: Boolean,
        ): BillingManager {
            val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val listenersWrapper = ListenersWrapper()
            val billingAnalytics = BillingAnalytics(analyticsManager, sharedPrefs)
            val purchasedProductsManager = PurchasedProductsManager()
            val subscriptionCache = SubscriptionCache(sharedPrefs)
            val subscriptionVerifier = SubscriptionVerifier(receiptServerUrl, subscriptionCache)
            val receiptVerifier = ReceiptVerifier(billingAnalytics, subscriptionVerifier)
            val purchaseUpdated = PurchaseUpdatedListener(billingAnalytics, listenersWrapper)
            val billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseUpdated)
                .enablePendingPurchases()
                .build()
            val purchaseHandler = UpdatePurchaseHandler(
                billingClient, billingAnalytics, listenersWrapper, purchasedProductsManager, receiptVerifier
            )
            val googleBilling = GoogleBilling(
                billingClient,
                productIds,
                billingAnalytics,
                listenersWrapper,
                purchaseUpdated,
                purchaseHandler,
                subscriptionVerifier,
                receiptVerifier,
                PurchaseConsumer(billingClient, billingAnalytics, listenersWrapper, purchasedProductsManager),
                purchasedProductsManager,
                RetryHandler(Executors.newScheduledThreadPool(1)),
                debug,
                ProductsManager(),
                subscriptionCache
            )
            purchaseUpdated.attach(googleBilling, purchaseHandler)
            return BillingManager(sharedPrefs, googleBilling, null, listenersWrapper)
        }
    }

    /**
     * Created only on the first isOnFreeTrial call.
     */
    private val freeTrialHandler: FreeTrialHandler by lazy { FreeTrialHandler(sharedPrefs) }

    var isPayingUser: Boolean = false
        private set

    init {
        // A null argument keeps the stored flag without rewriting it; a non-null one is stored.
        if (payingUser == null) {
            isPayingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false)
        } else {
            setPayingUser(payingUser)
        }

        // Set last, so getInstance returns a manager whose paying-user flag is already
        // initialized.
        instance = this
    }

    fun addListener(listener: BillingListener) {
        listenersWrapper.add(listener)
    }

    fun checkIfBillingIsAvailable(): Boolean = billing.checkIfBillingIsAvailable()

    fun consumeProduct(productId: String) {
        // Each call wraps the id in a new ConsumeOperation for the billing implementation.
        billing.consumeProduct(ConsumeOperation(productId))
    }

    fun getProduct(productId: String): ProductInfo? = billing.getProduct(productId)

    fun getProductsList(): List<ProductInfo> = billing.getProductsList()

    fun getPurchase(productId: String): PurchaseInfo? = billing.getPurchase(productId)

    fun getPurchases(): List<PurchaseInfo> = billing.getPurchases()

    fun isOnFreeTrial(): Boolean = freeTrialHandler.isOnFreeTrial()

    fun logOnMiCenter() {
        // Does nothing for other implementations, unlike setPayloadBuilder, which throws.
        if (billing is XiaomiBilling) billing.authenticateOnMiCenter()
    }

    fun onDestroy() {
        // Exceptions from billing teardown are logged and swallowed so destroying the manager
        // never throws.
        try {
            billing.onDestroy()
        } catch (e: Exception) {
            Logger.log(this, e.message, e)
        }
    }

    fun removeListener(listener: BillingListener): Boolean = listenersWrapper.remove(listener)

    fun requestPurchase(productId: String, activity: Activity) {
        billing.requestPurchase(productId, activity)
    }

    fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
    ) {
        billing.requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }

    fun requestSubscription(productId: String, activity: Activity) {
        billing.requestSubscription(productId, activity)
    }

    /**
     * Also gives Java callers an overload without idsToReplace.
     */
    @JvmOverloads
    fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>? = null,
    ) {
        billing.requestSubscription(productId, activity, gameLocation, customTrackingParams, idsToReplace)
    }

    fun resetSubscriptionExpirations() {
        Logger.log(this, "Calling reset subscription NOT NULL")
        billing.resetSubscriptionExpirations()
    }

    /**
     * Set a custom player id provider to Google billing.
     *
     * @param customPlayerIdProvider An instance of [CustomPlayerIdProvider] to return a custom player id.
     * @throws UnsupportedOperationException if the implementation is not a [GoogleBilling] instance.
     */
    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        // The smart cast works because billing is a private val.
        if (billing is GoogleBilling) {
            billing.setCustomPlayerIdProvider(customPlayerIdProvider)
        } else {
            throw UnsupportedOperationException("The custom player id feature only works with Google")
        }
    }

    /** Set whether this user is a paying user and store it */
    fun setPayingUser(isPayingUser: Boolean) {
        this.isPayingUser = isPayingUser
        // The in-memory flag changes at once; apply() persists it asynchronously.
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, isPayingUser).apply()
    }

    /**
     * Set a custom [PayloadBuilder].
     *
     * In order to use this feature, make sure that the provided [billing] is set to [GoogleBilling].
     * @throws UnsupportedOperationException If the implementation is not [GoogleBilling].
     * @param builder A [PayloadBuilder], or null.
     */
    fun setPayloadBuilder(builder: PayloadBuilder?) {
        if (billing is GoogleBilling) {
            billing.setPayloadBuilder(builder)
        } else {
            throw UnsupportedOperationException("The custom payload feature only works with Google")
        }
    }

    fun updateProductsList() {
        billing.updateProductsList()
    }

    fun updatePurchasesList() {
        billing.updatePurchasesList()
    }
}
