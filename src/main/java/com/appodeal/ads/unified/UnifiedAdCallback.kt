package com.appodeal.ads.unified

import com.appodeal.ads.AdObject
import com.appodeal.ads.LoadingCallback
import com.appodeal.ads.RequestResult
import com.appodeal.ads.networking.LoadingError

/**
 * How a unified ad reports its load; UnifiedAdLoadRunnable binds it to the ad object and its loading callback
 * before the load runs.
 */
open class UnifiedAdCallback {
    var adObject: AdObject<*, *, *, *>? = null
    var loadingCallback: LoadingCallback? = null

    fun onAdLoaded() {
        val adObject = adObject ?: return
        adObject.adData.requestResult = RequestResult.Loaded
        adObject.loadedTime = System.currentTimeMillis()
        loadingCallback?.onLoaded(adObject)
    }

    fun onAdLoadFailed(error: LoadingError) {
        adObject?.adData?.requestResult = RequestResult.Failed
        loadingCallback?.onError(error)
    }
}
