/*
 * Makes the load call on an ad object's unified ad, binding that ad's callback first, and reports
 * any throw as InternalError.
 */
package com.appodeal.ads

import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.utils.Log

/**
 * Runs the unified ad's load on the main thread; a throw is reported as a loading error.
 */
class UnifiedAdLoadRunnable(
    val adObject: AdObject<*, *, *, *>,
    val contextProvider: AppContextHolder,
    val adUnitParams: Any,
    val callbackHolder: AdCallbackHolder<LoadingCallback>,
    val adRequest: AdRequest
) : Runnable {
    override fun run() {
        try {
            // A missing callback, unified ad or params throws here, and the catch below turns that
            // into InternalError.
            val callback = adObject.unifiedAdCallback!!
            // Binding has to come before load, because a unified ad may report during load itself,
            // and an unbound callback ignores onAdLoaded.
            callback.adObject = adObject
            callback.loadingCallback = callbackHolder.callback
            adObject.unifiedAd!!.load(contextProvider.context, adUnitParams, adObject.unifiedAdParams!!, callback)
        } catch (t: Throwable) {
            Log.log(t)
            callbackHolder.callback.onError(LoadingError.InternalError)
        }
    }
}
