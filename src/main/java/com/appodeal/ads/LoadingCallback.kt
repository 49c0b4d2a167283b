package com.appodeal.ads

import com.appodeal.ads.networking.LoadingError

/**
 * What the caller of load hears.
 */
interface LoadingCallback {
    fun onLoaded(adObject: AdObject<*, *, *, *>)
    fun onError(error: LoadingError)
}
