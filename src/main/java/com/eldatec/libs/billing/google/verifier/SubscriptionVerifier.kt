/*
 * Talks to the receipt server over HTTP. buildPayload makes the request body, post sends it and
 * parses the reply, and verify combines the two for subscriptions, writing the answer into
 * SubscriptionCache. ReceiptVerifier calls buildPayload and post directly for in-app purchases.
 */
package com.eldatec.libs.billing.google.verifier

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.SubscriptionCache
import com.eldatec.libs.core.Logger
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends subscriptions to the receipt server and caches the expiry and free-trial flag it answers.
 */
class SubscriptionVerifier(
    private val serverUrl: String,
    private val subscriptionCache: SubscriptionCache
) {

    private val gson = Gson()

    @Volatile
    private var payloadBuilder: PayloadBuilder? = null

    fun setPayloadBuilder(builder: PayloadBuilder?) {
        payloadBuilder = builder
    }

    /** The server's verdict, or null when it gave no answer. */
    fun verify(purchase: PurchaseInfo, playerId: String?, adId: String?): Boolean? {
        val answer = post(buildPayload(purchase, playerId, adId, payloadBuilder)) ?: return null
        // Only "valid": true counts; a missing field reads as invalid.
        val valid = answer.get("valid")?.asBoolean == true
        if (valid) {
            // Cached only when valid; a missing expiresAt stores 0, which FreeTrialHandler treats
            // as expired.
            subscriptionCache.setSubscription(
                purchase.productId,
                answer.get("expiresAt")?.asLong ?: 0,
                answer.get("freeTrial")?.asBoolean == true
            )
        }
        return valid
    }

    /** The builder's payload, else the purchase as JSON with the player id and ad id that are set. */
    fun buildPayload(purchase: PurchaseInfo, playerId: String?, adId: String?, builder: PayloadBuilder?): String =
        builder?.build(purchase, playerId, adId) ?: gson.toJsonTree(purchase).asJsonObject.apply {
            playerId?.let { addProperty("playerId", it) }
            adId?.let { addProperty("adId", it) }
        }.toString()

    /** Posts a payload to the receipt server and reads its JSON answer; null when there is none. */
    fun post(payload: String): JsonObject? = try {
        val connection = URL(serverUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(payload.toByteArray()) }
        // Reading inputStream waits for the reply; a body that is not a JSON object throws, so
        // post returns null.
        connection.inputStream.bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
    } catch (e: Exception) {
        Logger.warn(this, e)
        null
    }
}
