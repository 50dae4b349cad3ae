/*
 * Sends in-app purchase lifecycle events to AnalyticsManager, each with a fixed prefix on its
 * name, and carries tracking parameters from the start of a purchase through its later events.
 * Parameters recorded when a purchase starts are kept per product id and merged into later events
 * for that product. Once the purchase is acknowledged they move to a consumable map, and they are
 * dropped when consumption succeeds or the purchase is restored. After each change both maps are
 * written to SharedPreferences as JSON, and they are reloaded on construction. Currency and source
 * are kept in memory only.
 */
package com.eldatec.libs.billing

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger

class BillingAnalytics (
    private val analyticsManager: AnalyticsManager,
    private val sharedPrefs: SharedPreferences
) {

    companion object {
        /**
         * Added to the front of every event name this class sends.
         */
        private const val PREFIX = "[TFG_STORE_KIT] "
        /**
         * Preference keys for the JSON of customParams and consumableCustomParams; saveParams
         * rewrites both keys on every save.
         */
        private const val KEY_ANALYTICS_PARAMS = "iap_analytics_by_product_id_key"
        private const val KEY_ANALYTICS_PARAMS_CONSUMABLE = "iap_analytics_by_product_id_key_consumables"
    }

    private val gson = Gson()

    /**
     * This value is not persisted, so each new instance has no currency until setCurrency is
     * called. Once set, createParams adds it to every event it builds.
     */
    private var currency : String? = null


    /**
     * Parameters per product id, stored by onPurchaseInitiated and onPurchaseSucceeded and removed
     * by onPurchaseAcknowledged or onPurchaseRestored.
     */
    private var customParams : MutableMap<String, Map<String, String>> = LinkedHashMap()
    /**
     * Parameters of acknowledged purchases, read by the consume events and removed by
     * onConsumeSucceeded.
     */
    private var consumableCustomParams : MutableMap<String, Map<String, String>> = LinkedHashMap()

    /**
     * The last source given to onPurchaseInitiated. It is a single value for all products, so
     * starting another purchase replaces it for later events of an earlier product.
     */
    private var source : String? = null

    init {
        loadParams()
    }

    /**
     * Saving writes both maps, so a move into consumableCustomParams made just before this call is
     * persisted as well.
     */
    private fun clearCustomParams(productId: String) {
        customParams.remove(productId)
        saveParams()
    }

    /**
     * Later puts win on duplicate keys: custom values override event values, which override
     * currency, and then nulls become empty strings. Example: currency EUR, event {productId=p1,
     * source=null} and custom {source=shop} give {currency=EUR, productId=p1, source=shop};
     * without the custom entry, source is an empty string.
     */
    private fun createParams(eventParams: Map<String, String?>, customParams: Map<String, String> = emptyMap()): Map<String, String> {
        return (if(isCurrencySet) {
            mapOf("currency" to currency)
        } else emptyMap()).toMutableMap().apply {
            putAll(eventParams)
            putAll(customParams)
        }.mapValues { it.value.orEmpty() }
    }

    /**
     * A null parse result falls back to an empty map. Malformed JSON under either key resets both
     * maps and writes the empty state back.
     */
    private fun loadParams() {
        try {
            val type = object : TypeToken<MutableMap<String, Map<String, String>>>() {}.type
            customParams = gson.fromJson(sharedPrefs.getString(KEY_ANALYTICS_PARAMS, ""), type)?: LinkedHashMap()
            consumableCustomParams = gson.fromJson(sharedPrefs.getString(KEY_ANALYTICS_PARAMS_CONSUMABLE, ""), type)?: LinkedHashMap()
        } catch (e: JsonSyntaxException) {
            customParams = LinkedHashMap()
            consumableCustomParams = LinkedHashMap()
            saveParams()
        }
    }

    /**
     * toMap copies each map before it is serialized. apply writes asynchronously, so a failed
     * write is not reported here.
     */
    private fun saveParams() {
        val editor = sharedPrefs.edit()
        editor.putString(KEY_ANALYTICS_PARAMS, gson.toJson(customParams.toMap()))
        editor.putString(KEY_ANALYTICS_PARAMS_CONSUMABLE, gson.toJson(consumableCustomParams.toMap()))
        editor.apply()
    }

    /**
     * Replaces any existing entry for the product instead of merging with it.
     */
    private fun setCustomParams(productId: String, customParams: Map<String, String>) {
        this.customParams[productId] = customParams
        saveParams()
    }

    val isCurrencySet : Boolean
        get() = currency?.length ?: 0 > 0

    /**
     * Starts tracking a purchase: the merged params, including the current currency and source,
     * are stored for the product so that later events repeat them.
     */
    fun onPurchaseInitiated(
        productId: String,
        source: String?,
        customParams: Map<String, String>
    ) {
        this.source = source
        val params = createParams(
            mapOf("productId" to productId, "source" to source),
            customParams
        )
        setCustomParams(productId, params)
        analyticsManager.sendEvent(PREFIX + "IAP_01_BuyProduct", params)
    }

    fun onPurchaseFailed_UserCanceled(productId: String) {
        val params = createParams(mapOf("productId" to productId), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_01_CancelProduct", params)
    }

    fun onPurchaseFailed_ProductNotFound(productId: String, source: String?) {
        // Stored fields are added after the event fields, so a source recorded at purchase start
        // replaces the source passed in here.
        val params = createParams(mapOf("productId" to productId, "source" to source), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_01_ProductNotLoaded", params)
    }

    fun onPurchaseFailed_AlreadyProcessing(productId: String, source: String?) {
        val params = createParams(mapOf("productId" to productId, "source" to source), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_01_AlreadyProcessing", params)
    }

    fun onPurchaseFailed_GeneralIssue(productId: String, errorCode: Int, errorMessage: String?) {
        val params = createParams(mapOf("productId" to productId, "errorCode" to errorCode.toString(), "error" to errorMessage), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_02_PaymentFailed", params)
    }

    fun onPurchaseFailedItemUnavailable(productId: String) {
        val params = createParams(mapOf("productId" to productId), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_01_ItemUnavailable", params)
    }

    fun onRestorePurchasesFailed(errorCode: Int, errorMessage: String?) {
        // Restore events carry no product, so only the currency and the given fields are sent.
        val params = createParams(mapOf("errorCode" to errorCode.toString(), "error" to errorMessage))
        analyticsManager.sendEvent(PREFIX+"IAP_02_RestoreFailed", params)
    }

    fun onRestorePurchasesRequested() {
        val params = createParams(emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_02_RestoreRequested", params)
    }

    fun onRestorePurchasesSucceeded() {
        val params = createParams(emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_02_RestoreCompleted", params)
    }

    fun onPurchaseAcknowledged(productId: String) {
        val params = createParams(mapOf("productId" to productId, "source" to source), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_04_PurchaseAcknowledged", params)
        // The copy must happen before clearCustomParams, which deletes the entry and saves both
        // maps. In the reverse order the consume events would lose the stored fields.
        consumableCustomParams[productId] = customParams[productId]?: emptyMap()
        clearCustomParams(productId)
    }

    fun onPurchaseAcknowledgedFailed(productId: String, errorCode: Int, errorMessage: String?) {
        val params = createParams(mapOf("productId" to productId, "errorCode" to errorCode.toString(), "error" to errorMessage), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_04_FailedToAcknowledge", params)
    }

    fun onReceiptValidationFailed(productId: String, errorMessage: String?) {
        // No productId is passed as an event field; it appears only if the stored entry for the
        // product contains one.
        val params = createParams(mapOf("error" to errorMessage), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_03_FailedToValidate", params)
    }

    fun onReceiptValidationDenied(productId: String, transactionId: String?) {
        val params = createParams(mapOf("productId" to productId, "transaction_id" to transactionId), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_03_ReceiptNotValidated", params)
    }

    fun onReceiptValidationSucceeded(productId: String, transactionId: String?) {
        val params = createParams(mapOf("productId" to productId, "transaction_id" to transactionId), customParams[productId]?: emptyMap())
        // The product id is part of the event name, so each product gets its own event name.
        analyticsManager.sendEvent(PREFIX+"IAP_03_ReceiptValidated_$productId", params)
    }

    fun onConsumeFailed(productId: String, error: String?) {
        // Consume events read the map filled on acknowledgement, not customParams.
        val params = createParams(mapOf("productId" to productId, "source" to source, "error" to error), consumableCustomParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_05_ConsumeFailed", params)
    }

    fun onConsumeRequested(productId: String) {
        val params = createParams(mapOf("productId" to productId, "source" to source), consumableCustomParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_05_ConsumeRequested", params)
    }

    fun onConsumeSucceeded(productId: String) {
        val params = createParams(mapOf("productId" to productId, "source" to source), consumableCustomParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_05_ConsumeSucceeded", params)
        // Removing the entry ends tracking for this product. A failed or requested consume leaves
        // the entry in place.
        consumableCustomParams.remove(productId)
        saveParams()
    }

    fun onInitializationFailed(errorCode: String, errorMessage: String) {
        // Built without createParams, so no currency is added and the values are sent as given.
        val params = mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
        analyticsManager.sendEvent(PREFIX+"IAP_00_InitializationFailed", params)
    }

    fun onPurchaseRestored(productId: String, transactionId: String?) {
        val params = createParams(mapOf("productId" to productId, "transaction_id" to transactionId), customParams[productId]?: emptyMap())
        analyticsManager.sendEvent(PREFIX+"IAP_04_TransactionRestored", params)
        // Unlike acknowledgement, this drops the stored entry without moving it for consumption.
        clearCustomParams(productId)
    }

    fun onPurchaseFlowCompleted(productId: String, transactionId: String?) {
        val params = createParams(mapOf("productId" to productId, "transaction_id" to transactionId, "source" to source), customParams[productId]?: emptyMap())
        // As with receipt validation, the product id is appended to the event name.
        analyticsManager.sendEvent(PREFIX+"IAP_04_TransactionFinishedOK_$productId", params)
    }

    fun setCurrency(currency: String) {
        Logger.log(this, "Setting currency code to: $currency")
        // Affects only events built after this call; the value is not saved.
        this.currency = currency
    }

    fun onProductQueryFailed(errorCode: String, errorMessage: String) {
        val params = mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
        analyticsManager.sendEvent(PREFIX+"IAP_00_ProductQueryFailed", params)
    }

    fun onPurchaseSucceeded(productId: String, transactionId: String, transactionTimestamp: Long, transactionState: String?) {
        // The timestamp goes through integer division by 1000, so 5500 gives "5". Stored fields
        // are applied last, so keys already stored keep their earlier values. The merged result is
        // stored again, so the transaction fields carry into later events.
        val params = createParams(mapOf("productId" to productId, "transaction_id" to transactionId, "transaction_date" to (transactionTimestamp/1000).toString(), "transaction_state" to transactionState), customParams[productId]?: emptyMap())
        setCustomParams(productId, params)
        analyticsManager.sendEvent(PREFIX+"IAP_02_PaymentOK", params)
    }
}
