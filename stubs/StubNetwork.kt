/*
 * Stand-in ad network, built for the tests and the example only: no real ad network is reached
 * here. It initializes from the unit's "init" params, which need an "app_key", loads the ad that
 * the unit's "params" describe, failing with NoFill when they set "no_fill", and counts the
 * impressions, clicks and destroys that the ad object forwards.
 */
package stub

import android.content.Context
import com.appodeal.ads.AdNetwork
import com.appodeal.ads.AdObject
import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.unified.UnifiedAd
import com.appodeal.ads.unified.UnifiedAdCallback
import com.appodeal.ads.unified.UnifiedAdParams
import initialization.InitCallback
import org.json.JSONObject
import tracking.RequestTracker

open class StubNetwork : AdNetwork("stub") {
    var initializeCount = 0

    override fun verifyLoadAvailability(adType: String): LoadingError? =
        if (adType == "interstitial") null else LoadingError.AdTypeNotSupported

    override fun getInitializeParams(json: JSONObject): Any? = json.optJSONObject("init")

    override fun initialize(contextProvider: AppContextHolder, params: Any, tracker: RequestTracker, callback: InitCallback) {
        initializeCount++
        if ((params as JSONObject).optString("app_key").isEmpty()) {
            callback.onInitializationFailed(LoadingError.NotInitialized)
        } else {
            callback.onInitializationFinished()
        }
    }

    override fun getAdUnitParams(contextProvider: AppContextHolder, adObject: AdObject<*, *, *, *>, tracker: RequestTracker): Any =
        adObject.getJsonData().getJSONObject("params")
}

/*
 * Stand-in unified ad of StubNetwork.
 */
class StubUnifiedAd : UnifiedAd() {
    var impressions = 0
    var clicks = 0
    var destroys = 0

    override fun load(context: Context, adUnitParams: Any, params: UnifiedAdParams, callback: UnifiedAdCallback) {
        if ((adUnitParams as JSONObject).optBoolean("no_fill")) {
            callback.onAdLoadFailed(LoadingError.NoFill)
        } else {
            callback.onAdLoaded()
        }
    }

    override fun onImpression() {
        impressions++
    }

    override fun onClicked() {
        clicks++
    }

    override fun onDestroy() {
        destroys++
    }
}
