/*
 * Stores two SharedPreferences keys per product, each a prefix plus the product id, so every
 * subscription ever verified can be listed by scanning the keys.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences

/**
 * Per subscription, its expiry (ms since the epoch) and whether it is on its free trial, as the
 * receipt server answered them.
 */
class SubscriptionCache(private val sharedPrefs: SharedPreferences) {

    companion object {
        private const val KEY_EXPIRES_AT = "subscription_expires_at_"
        private const val KEY_FREE_TRIAL = "subscription_free_trial_"
    }

    /**
     * apply() writes to disk in the background, while readers in this process see the new values
     * at once.
     */
    fun setSubscription(productId: String, expiresAt: Long, freeTrial: Boolean) {
        sharedPrefs.edit()
            .putLong(KEY_EXPIRES_AT + productId, expiresAt)
            .putBoolean(KEY_FREE_TRIAL + productId, freeTrial)
            .apply()
    }

    /**
     * The key "subscription_expires_at_monthly" yields the id "monthly"; a product with only a
     * free-trial key is not listed.
     */
    fun getSubscriptionIds(): List<String> =
        sharedPrefs.all.keys.filter { it.startsWith(KEY_EXPIRES_AT) }.map { it.removePrefix(KEY_EXPIRES_AT) }

    fun getExpiresAt(productId: String): Long = sharedPrefs.getLong(KEY_EXPIRES_AT + productId, 0)

    fun isFreeTrial(productId: String): Boolean = sharedPrefs.getBoolean(KEY_FREE_TRIAL + productId, false)

    fun resetSubscriptionExpirations() {
        val editor = sharedPrefs.edit()
        sharedPrefs.all.keys
            .filter { it.startsWith(KEY_EXPIRES_AT) || it.startsWith(KEY_FREE_TRIAL) }
            .forEach { editor.remove(it) }
        // One apply removes both keys of every product and leaves other preferences alone.
        editor.apply()
    }
}
