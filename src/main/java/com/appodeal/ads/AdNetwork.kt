package com.appodeal.ads

import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.networking.LoadingError
import initialization.InitCallback
import org.json.JSONObject
import tracking.RequestTracker

/**
 * Base of an ad network adapter. isInitialized turns true once InitCallback hears that the
 * network's initialization finished.
 */
abstract class AdNetwork(val name: String) {
    var isInitialized = false

    /** Null when the network can load this ad type, else the error to report. */
    abstract fun verifyLoadAvailability(adType: String): LoadingError?

    /** Null when the unit's JSON gives no way to initialize the network. */
    abstract fun getInitializeParams(json: JSONObject): Any?

    /** Reports through callback once initialization has finished or failed. */
    abstract fun initialize(contextProvider: AppContextHolder, params: Any, tracker: RequestTracker, callback: InitCallback)

    /** The params that the unified ad loads with; a JSONException means the unit is incorrect. */
    abstract fun getAdUnitParams(contextProvider: AppContextHolder, adObject: AdObject<*, *, *, *>, tracker: RequestTracker): Any
}
