package com.appodeal.ads.unified

import android.content.Context

/**
 * The ad that a network makes for one ad object.
 */
abstract class UnifiedAd {
    /** Reports the outcome through callback. */
    abstract fun load(context: Context, adUnitParams: Any, params: UnifiedAdParams, callback: UnifiedAdCallback)

    open fun onClicked() {}

    open fun onImpression() {}

    open fun onDestroy() {}
}
