package com.appodeal.ads

import org.json.JSONObject

/**
 * One ad unit of a mediation response. The values start from its JSON; id, ecpm and requestResult
 * change while the ad object runs.
 */
class AdUnitData(val jsonData: JSONObject) {
    var id: String = jsonData.optString("id")
    var ecpm: Double = jsonData.optDouble("ecpm", 0.0)
    var requestResult: RequestResult? = null
    val mediatorName: String = jsonData.optString("mediator")
    val adUnitName: String = jsonData.optString("name")
    val expTime: Long = jsonData.optLong("exp_time")
    val isPrecache: Boolean = jsonData.optBoolean("precache")
    val impressionInterval: Int = jsonData.optInt("impression_interval")
    val loadingTimeout: Int = jsonData.optInt("loading_timeout")
    val isAsync: Boolean = jsonData.optBoolean("async")
    val shouldGetNetworkEcpm: Boolean = jsonData.optBoolean("get_network_ecpm")
    val useExactEcpm: Boolean = jsonData.optBoolean("use_exact_ecpm")
    val isMuted: Boolean? = if (jsonData.has("muted")) jsonData.optBoolean("muted") else null
    val status: String = jsonData.optString("status")
}
