/*
 * Getters that callers use to read an ad unit's configured values, its load result and its status;
 * getRequestResult and isMuted may return null.
 */
package com.appodeal.ads

import org.json.JSONObject

/**
 * What callers read from a loaded ad unit.
 */
interface AdInterface {
    fun getMediatorName(): String
    fun getAdUnitName(): String
    fun getId(): String
    fun getEcpm(): Double
    fun getExpTime(): Long
    fun getRequestResult(): RequestResult?
    fun isPrecache(): Boolean
    fun getImpressionInterval(): Int
    fun getLoadingTimeout(): Int
    fun isAsync(): Boolean
    fun shouldGetNetworkEcpm(): Boolean
    fun shouldUseExactEcpm(): Boolean
    fun isMuted(): Boolean?
    fun getJsonData(): JSONObject
    fun getStatus(): String
}
