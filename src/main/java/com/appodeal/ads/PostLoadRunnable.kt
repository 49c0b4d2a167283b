package com.appodeal.ads

import com.appodeal.ads.networking.LoadingError

/**
 * Posted when loading can't go on: kind 0, the network has no initialize params; kind 1, the
 * network gave no unified ad.
 */
class PostLoadRunnable(
    val callbackHolder: AdCallbackHolder<LoadingCallback>,
    val adRequest: AdRequest,
    val kind: Int
) : Runnable {
    override fun run() {
        callbackHolder.callback.onError(if (kind == 0) LoadingError.NotInitialized else LoadingError.AdTypeNotSupported)
    }
}
