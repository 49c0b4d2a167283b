package com.appodeal.ads.analytics

import com.appodeal.ads.InternalEventProvider
import com.appodeal.ads.utils.Log

/**
 * No analytics server is reached here: each internal event is logged.
 */
object AppodealAnalytics {
    fun internalEvent(event: InternalEventProvider) {
        Log.log("Analytics", "Internal Event", event.toString())
    }
}
