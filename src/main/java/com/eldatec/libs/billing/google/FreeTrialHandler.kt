/*
 * Answers whether any subscription recorded in SubscriptionCache is currently in a free trial.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences

class FreeTrialHandler(sharedPrefs: SharedPreferences) {

    private val subscriptionCache = SubscriptionCache(sharedPrefs)

    /** True while a cached subscription is on its free trial and has not expired. */
    fun isOnFreeTrial(): Boolean = subscriptionCache.getSubscriptionIds().any {
        // A missing expiry reads as 0, which is never later than now, so that entry counts as no
        // trial.
        subscriptionCache.isFreeTrial(it) && subscriptionCache.getExpiresAt(it) > System.currentTimeMillis()
    }
}
