/*
 * Verifies purchases with the receipt server before they are acknowledged. verify answers at once
 * from the token cache. Otherwise it queues work on a single thread that has SubscriptionVerifier
 * build and post the payload, records the outcome in analytics, and calls back on that thread.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.PurchaseInfo
import java.util.Collections
import java.util.concurrent.Executors

/**
 * Sends purchases to the receipt server, one at a time on its own thread, and remembers the tokens
 * found valid so that each is sent once. Subscriptions go through the [SubscriptionVerifier].
 */
class ReceiptVerifier(
    private val billingAnalytics: BillingAnalytics,
    private val subscriptionVerifier: SubscriptionVerifier
) {

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * There are separate sets for in-app and subscription tokens, so removeAllPurchases and
     * removeAllSubscriptions each clear one kind.
     */
    private val validPurchases = Collections.synchronizedSet(HashSet<String>())
    private val validSubscriptions = Collections.synchronizedSet(HashSet<String>())

    @Volatile
    private var customPlayerIdProvider: CustomPlayerIdProvider? = null

    @Volatile
    private var payloadBuilder: PayloadBuilder? = null

    @Volatile
    private var adId: String? = null

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        customPlayerIdProvider = provider
    }

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        payloadBuilder = builder
    }

    fun setAdId(adId: String) {
        this.adId = adId
    }

    /** Calls [onResult] with whether the server found the purchase valid. */
    fun verify(purchase: PurchaseInfo, onResult: (Boolean) -> Unit) {
        val validTokens = if (purchase.isSubscription) validSubscriptions else validPurchases
        // A cached token skips the server, and the callback runs on the caller's thread.
        if (purchase.token in validTokens) {
            onResult(true)
            return
        }
        executor.execute {
            // Read on the worker thread, so the provider is called there; without a provider,
            // playerId is null.
            val playerId = customPlayerIdProvider?.getPlayerId()
            val valid = if (purchase.isSubscription) {
                // Subscriptions use the payload builder set on SubscriptionVerifier, which also
                // caches the expiry and free-trial flag.
                subscriptionVerifier.verify(purchase, playerId, adId)
            } else {
                val payload = subscriptionVerifier.buildPayload(purchase, playerId, adId, payloadBuilder)
                // Gives null when the post fails, and false when "valid" is missing or not true.
                subscriptionVerifier.post(payload)?.let { it.get("valid")?.asBoolean == true }
            }
            when (valid) {
                null -> billingAnalytics.onReceiptValidationFailed(purchase.productId, "No answer from the receipt server")
                true -> {
                    // Only valid tokens are cached, so a denied or unanswered token is sent again
                    // on the next verify.
                    validTokens.add(purchase.token)
                    billingAnalytics.onReceiptValidationSucceeded(purchase.productId, purchase.orderId)
                }
                false -> billingAnalytics.onReceiptValidationDenied(purchase.productId, purchase.orderId)
            }
            // No answer counts as invalid for the caller.
            onResult(valid == true)
        }
    }

    fun removeAllPurchases() {
        validPurchases.clear()
    }

    fun removeAllSubscriptions() {
        validSubscriptions.clear()
    }

    fun stopVerifier() {
        // Interrupts the running verification and drops queued ones, whose callbacks then never
        // run.
        executor.shutdownNow()
    }
}
