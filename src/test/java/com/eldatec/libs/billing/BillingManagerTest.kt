/*
 * Drives BillingManager through purchases, subscriptions, consumes, restores and failures. The
 * in-memory BillingClient stub acts as the store, and a ReceiptServer receives the payloads sent
 * for verification. Listener callbacks become strings in a blocking queue that expect() waits on,
 * and analytics events become bare names with their params. setUp empties the stub's static store
 * and the billing preferences, since both outlive a test instance, while the server and recorders
 * are new for each instance. Every test goes through start(), and a purchase is paid only when the
 * stub's next purchase state was set just before it.
 */
package com.eldatec.libs.billing

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.billing.google.SubscriptionCache
import com.eldatec.libs.billing.xiaomi.XiaomiBilling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import receiptserver.ReceiptServer
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {

    /**
     * Events are kept in a synchronized list and read under its lock, as iterating such a list
     * requires, because awaitEvent polls it while the manager may still be adding to it.
     */
    private class RecordingAnalytics : AnalyticsManager() {
        val events: MutableList<Pair<String, Map<String, String>>> = Collections.synchronizedList(ArrayList())

        override fun sendEvent(eventName: String, params: Map<String, String>) {
            // Drops everything up to the first "] " so assertions compare bare event names; a name
            // without that delimiter is kept whole.
            events.add(eventName.substringAfter("] ") to params)
        }

        fun names() = synchronized(events) { events.map { it.first } }

        /**
         * Gives the params of the latest event with that name, and throws NoSuchElementException
         * when none was sent.
         */
        fun params(name: String) = synchronized(events) { events.last { it.first == name }.second }
    }

    private class RecordingListener : BillingListener {
        /**
         * Each callback becomes one line such as "purchase gems SUCCESS", so a test compares whole
         * events in arrival order.
         */
        val events = LinkedBlockingQueue<String>()

        override fun onBillingStarted(success: Boolean) { events.add("started $success") }

        override fun onProductsUpdateFinished(success: Boolean) { events.add("products $success") }

        override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) {
            events.add("purchase ${purchaseInfo.productId} $result")
        }

        override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
            events.add("consume ${consumeInfo.productId} ${consumeInfo.orderId} $success")
        }

        /**
         * Waits up to the given seconds for the next event. On timeout poll gives null, so a
         * missing event fails as a mismatch against null.
         */
        fun expect(event: String, seconds: Long = 10) = assertEquals(event, events.poll(seconds, TimeUnit.SECONDS))
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file that BillingManager uses, cleared in setUp so caches and flags
     * written by an earlier test are gone.
     */
    private val prefs = context.getSharedPreferences(BillingManager.PREFS_NAME, Context.MODE_PRIVATE)
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = ReceiptServer(0)
    private val analytics = RecordingAnalytics()
    private val listener = RecordingListener()

    /**
     * The price text is micros divided by a million: 4990000 gives "4.99 EUR" and 990000 gives
     * "0.99 EUR". The id also serves as the title.
     */
    private fun product(id: String, type: String, micros: Long) = SkuDetails(
        """{"productId":"$id","type":"$type","title":"$id","price":"${micros / 1e6} EUR",""" +
            """"price_amount_micros":$micros,"price_currency_code":"EUR"}"""
    )

    private fun start(analyticsManager: AnalyticsManager = analytics): BillingManager {
        // The ids include "coins", which setUp never adds to the catalogue, so the manager knows
        // the id but gets no product for it.
        val manager = BillingManager.init(context, listOf(GEMS, VIP, VIP_PLUS, "coins"), server.url, analyticsManager, true)
        manager.addListener(listener)
        // The stub posts its connection result to the main looper, so without this idle "started"
        // never arrives; "products" follows it.
        shadowOf(Looper.getMainLooper()).idle()
        listener.expect("started true")
        listener.expect("products true")
        return manager
    }

    private fun BillingManager.buy(productId: String, paid: Boolean = true, params: Map<String, String>? = null) {
        // Without a set state the stub ends the flow in USER_CANCELED, which is how an unpaid
        // purchase is modelled.
        if (paid) BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED)
        requestPurchase(productId, activity, "shop", params)
    }

    private fun BillingManager.subscribe(productId: String) {
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED)
        requestSubscription(productId, activity)
    }

    @Before
    fun setUp() {
        // The stub's catalogue, owned purchases and next state are static and shared across tests,
        // so they are reset before the products are added again. commit writes synchronously, so
        // the manager reads empty preferences.
        BillingClient.reset()
        prefs.edit().clear().commit()
        BillingClient.addProduct(product(GEMS, BillingClient.SkuType.INAPP, 990000))
        BillingClient.addProduct(product(VIP, BillingClient.SkuType.SUBS, 4990000))
        BillingClient.addProduct(product(VIP_PLUS, BillingClient.SkuType.SUBS, 9990000))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun startLoadsTheStoreProducts() {
        val manager = start()
        assertSame(manager, BillingManager.getInstance())
        assertTrue(manager.checkIfBillingIsAvailable())
        // Only products the store returned are listed, so "coins" is absent.
        assertEquals(listOf(GEMS, VIP, VIP_PLUS), manager.getProductsList().map { it.productId })
        assertEquals(ProductInfo(VIP, VIP, "4.99 EUR", 4990000, "EUR", true), manager.getProduct(VIP))
        assertNull(manager.getProduct("coins"))
    }

    @Test
    fun purchaseIsCanceledUnpaidAndVerifiedWhenPaid() {
        val manager = start()
        manager.buy(GEMS, paid = false)
        listener.expect("purchase $GEMS CANCELED")
        // The cancel event still reports the currency of the loaded EUR product.
        assertEquals("EUR", analytics.params("IAP_01_CancelProduct")["currency"])

        manager.buy(GEMS)
        listener.expect("purchase $GEMS SUCCESS")
        // One successful buy adds payment, receipt validation, acknowledgement and finish events
        // after BuyProduct, in this order.
        assertEquals(
            listOf("IAP_01_BuyProduct", "IAP_01_CancelProduct", "IAP_01_BuyProduct", "IAP_02_PaymentOK",
                "IAP_03_ReceiptValidated_$GEMS", "IAP_04_PurchaseAcknowledged", "IAP_04_TransactionFinishedOK_$GEMS"),
            analytics.names()
        )
        assertEquals(GEMS, manager.getPurchase(GEMS)?.productId)
        assertEquals(listOf(manager.getPurchase(GEMS)), manager.getPurchases())

        manager.buy("coins")
        // A known id with no loaded product fails and reports ProductNotLoaded.
        listener.expect("purchase coins FAILED")
        assertEquals("IAP_01_ProductNotLoaded", analytics.names().last())
    }

    @Test
    fun subscriptionIsVerifiedReplacedAndItsExpiryCached() {
        val manager = start()
        val cache = SubscriptionCache(prefs)
        manager.subscribe(VIP)
        listener.expect("purchase $VIP SUCCESS")
        val purchase = manager.getPurchase(VIP)!!
        assertTrue(purchase.isSubscription)
        // The cached expiry is the purchase time plus 30 days.
        assertEquals(purchase.purchaseTime + TimeUnit.DAYS.toMillis(30), cache.getExpiresAt(VIP))

        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED)
        // The last argument names VIP as the subscription being replaced. Both ids stay cached
        // afterwards, while the restore below finds only VIP_PLUS in the store.
        manager.requestSubscription(VIP_PLUS, activity, "shop", null, arrayOf(VIP))
        listener.expect("purchase $VIP_PLUS SUCCESS")
        assertEquals(setOf(VIP, VIP_PLUS), cache.getSubscriptionIds().toSet())
        // Clears every cached expiry, leaving no subscription ids.
        manager.resetSubscriptionExpirations()
        assertEquals(emptyList<String>(), cache.getSubscriptionIds())

        manager.updatePurchasesList()
        awaitEvent("IAP_02_RestoreCompleted")
        assertEquals(listOf(VIP_PLUS), manager.getPurchases().map { it.productId })
    }

    @Test
    fun freeTrialNeedsACachedSubscriptionOnTrialAndNotExpired() {
        val manager = start()
        manager.subscribe(VIP)
        listener.expect("purchase $VIP SUCCESS")
        // A fresh subscription is not a trial until the cache says so. A trial flag with an expiry
        // 60 s ahead counts, and the same flag 1 ms in the past does not.
        assertFalse(manager.isOnFreeTrial())
        val cache = SubscriptionCache(prefs)
        cache.setSubscription(VIP, System.currentTimeMillis() + 60000, true)
        assertTrue(manager.isOnFreeTrial())
        cache.setSubscription(VIP, System.currentTimeMillis() - 1, true)
        assertFalse(manager.isOnFreeTrial())
    }

    @Test
    fun consumeFreesAnOwnedProductAndFailsForOneNotOwned() {
        val manager = start()
        manager.buy(GEMS)
        listener.expect("purchase $GEMS SUCCESS")
        val orderId = manager.getPurchase(GEMS)!!.orderId
        manager.consumeProduct(GEMS)
        // The consume result carries the order id of the purchase it freed. Afterwards the product
        // is no longer a known purchase, so a second consume fails and reports
        // order_id_not_provided.
        listener.expect("consume $GEMS $orderId true")
        assertNull(manager.getPurchase(GEMS))
        manager.consumeProduct(GEMS)
        listener.expect("consume $GEMS order_id_not_provided false")
    }

    /**
     * Polls every 20 ms for up to 10 s and does not fail on timeout; the assertion after it
     * reports the failure instead.
     */
    private fun awaitEvent(name: String) {
        val deadline = System.currentTimeMillis() + 10000
        while (name !in analytics.names() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun restoreReportsOwnedPurchasesAndProductsReload() {
        val manager = start()
        manager.buy(GEMS)
        listener.expect("purchase $GEMS SUCCESS")
        // GEMS was never consumed, so the store still owns it and the restore reports it as
        // restored.
        manager.updatePurchasesList()
        awaitEvent("IAP_02_RestoreCompleted")
        assertEquals(listOf(GEMS), manager.getPurchases().map { it.productId })
        assertEquals(
            listOf("IAP_02_RestoreRequested", "IAP_04_TransactionRestored", "IAP_02_RestoreCompleted"),
            analytics.names().takeLast(3)
        )
        manager.updateProductsList()
        listener.expect("products true")
    }

    @Test
    fun failingQueriesGiveUpThroughTheRetries() {
        val manager = start()
        // From here every stub query answers code 2, SERVICE_UNAVAILABLE, so the product and
        // purchase queries fail on every retry. The product failure reports the code with its
        // text, while the restore failure reports the bare code.
        BillingClient.setQueryResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
        manager.updateProductsList()
        listener.expect("products false")
        assertEquals("2 Service unavailable", analytics.params("IAP_00_ProductQueryFailed")["errorCode"])
        manager.updatePurchasesList()
        awaitEvent("IAP_02_RestoreFailed")
        assertEquals("2", analytics.params("IAP_02_RestoreFailed")["errorCode"])
    }

    @Test
    fun payingUserIsKeptByTheNextManager() {
        start().setPayingUser(true)
        // A second init in the same test still reports the flag set through the first manager.
        assertTrue(start().isPayingUser)
    }

    @Test
    fun removedListenerHearsNothingMore() {
        val manager = start()
        val other = RecordingListener()
        manager.addListener(other)
        assertTrue(manager.removeListener(listener))
        manager.buy(GEMS, paid = false)
        other.expect("purchase $GEMS CANCELED")
        // The check runs only after the other listener has heard the cancel, so the event has
        // already been dispatched.
        assertNull(listener.events.poll())
    }

    @Test
    fun customPlayerIdAndPayloadReachTheServer() {
        val manager = start()
        manager.setCustomPlayerIdProvider(object : CustomPlayerIdProvider {
            override fun getPlayerId() = "player-1"
        })
        manager.buy(GEMS)
        listener.expect("purchase $GEMS SUCCESS")
        // The custom provider's id is what the last payload sent to the server carries as
        // playerId.
        assertEquals("player-1", server.payloads.last().get("playerId").asString)

        manager.setPayloadBuilder(object : PayloadBuilder {
            // The server answers this payload as not valid, so VIP fails with ReceiptNotValidated,
            // yet the player id still reaches it under the builder's own key.
            override fun build(purchase: PurchaseInfo, playerId: String?, adId: String?) =
                """{"token":"","player":"$playerId"}"""
        })
        manager.buy(VIP)
        listener.expect("purchase $VIP FAILED")
        assertEquals("player-1", server.payloads.last().get("player").asString)
        assertEquals("IAP_03_ReceiptNotValidated", analytics.names().last())
        manager.logOnMiCenter()

        // A manager over XiaomiBilling rejects both hooks, and its logOnMiCenter writes the one
        // log under the XiaomiBilling tag; the call on the Google manager above added none there.
        val xiaomi = BillingManager(prefs, XiaomiBilling(), null, ListenersWrapper())
        assertThrows(UnsupportedOperationException::class.java) { xiaomi.setCustomPlayerIdProvider(null) }
        assertThrows(UnsupportedOperationException::class.java) { xiaomi.setPayloadBuilder(null) }
        xiaomi.logOnMiCenter()
        assertEquals(1, ShadowLog.getLogsForTag("XiaomiBilling").size)
    }

    @Test
    fun purchaseStartParamsOutliveANewAnalyticsUntilConsumed() {
        val manager = start()
        manager.buy(GEMS, params = mapOf("offer" to "spring"))
        listener.expect("purchase $GEMS SUCCESS")
        // Params given when the purchase starts are attached to its later events.
        assertEquals("spring", analytics.params("IAP_04_PurchaseAcknowledged")["offer"])
        val orderId = manager.getPurchase(GEMS)!!.orderId

        val later = RecordingAnalytics()
        // A new manager with fresh analytics still attaches the params at consume time, so they
        // outlive the manager that got them. Once consumed they are dropped, as the second
        // consume's request shows.
        val next = start(later)
        next.consumeProduct(GEMS)
        listener.expect("consume $GEMS $orderId true")
        assertEquals("spring", later.params("IAP_05_ConsumeSucceeded")["offer"])
        next.consumeProduct(GEMS)
        listener.expect("consume $GEMS order_id_not_provided false")
        assertNull(later.params("IAP_05_ConsumeRequested")["offer"])
    }

    @Test
    fun destroyStopsTheVerifierWithoutThrowing() {
        val manager = start()
        // A second onDestroy must not throw. Afterwards a buy produces no listener event within 1
        // s and sends nothing to the server.
        manager.onDestroy()
        manager.onDestroy()
        manager.buy(GEMS)
        assertNull(listener.events.poll(1, TimeUnit.SECONDS))
        assertEquals(0, server.payloads.size)
    }

    @Test
    fun storeAnswersBecomePurchaseResults() {
        val manager = start()
        manager.buy(GEMS)
        listener.expect("purchase $GEMS SUCCESS")
        // GEMS is still owned and not consumed, so buying it again fails, with AlreadyProcessing
        // as the last event.
        manager.buy(GEMS)
        listener.expect("purchase $GEMS FAILED")
        assertEquals("IAP_01_AlreadyProcessing", analytics.names().last())

        // The stub clears the pending state after the VIP flow, so VIP_PLUS cancels. The pending
        // VIP purchase is stored, but it produces no listener event and is not sent to the server,
        // which holds only the GEMS payload.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING)
        manager.requestSubscription(VIP, activity)
        manager.buy(VIP_PLUS, paid = false)
        listener.expect("purchase $VIP_PLUS CANCELED")
        assertNotNull(manager.getPurchase(VIP))
        assertEquals(1, server.payloads.size)

        // The emptied catalogue makes the stub answer ITEM_UNAVAILABLE, code 4, for GEMS, which
        // the manager still has loaded. This ends as FAILED with PaymentFailed.
        BillingClient.reset()
        manager.buy(GEMS)
        listener.expect("purchase $GEMS FAILED")
        assertEquals("4", analytics.params("IAP_02_PaymentFailed")["errorCode"])
    }

    private companion object {
        const val GEMS = "gems"
        const val VIP = "vip"
        const val VIP_PLUS = "vip_plus"
    }
}
