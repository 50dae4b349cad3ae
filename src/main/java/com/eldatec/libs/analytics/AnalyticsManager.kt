/*
 * Default event sink: sendEvent writes the event name and the params map's string form as one log
 * line through Logger.
 */
package com.eldatec.libs.analytics

import com.eldatec.libs.core.Logger

/**
 * Receives the library's analytics events. This one logs them; a game hands in a subclass that
 * forwards them to its analytics service.
 */
open class AnalyticsManager {

    open fun sendEvent(eventName: String, params: Map<String, String>) {
        Logger.log(this, "%s %s", eventName, params)
    }
}
