/*
 * Example: one interstitial unit, capped at two impressions an hour, taken through the stand-in
 * network from load to destroy under Robolectric as the Android host. Run: mvn -B -q test -Dtest=Example
 */
package example

import android.os.Looper
import com.appodeal.ads.AdCallbackHolder
import com.appodeal.ads.AdNetwork
import com.appodeal.ads.AdObject
import com.appodeal.ads.AdRequest
import com.appodeal.ads.AdUnitData
import com.appodeal.ads.LoadingCallback
import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.modules.common.internal.adunit.ImpressionLevelData
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.unified.UnifiedAdCallback
import com.appodeal.ads.unified.UnifiedAdParams
import com.appodeal.ads.utils.campaign_frequency.CampaignInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.StubNetwork
import stub.StubUnifiedAd

open class ExampleAdObject(adRequest: AdRequest, network: AdNetwork, adData: AdUnitData) :
    AdObject<AdRequest, StubUnifiedAd, UnifiedAdParams, UnifiedAdCallback>(adRequest, network, adData, 10000) {
    override fun createUnifiedAd(network: AdNetwork): StubUnifiedAd? = StubUnifiedAd()
    override fun createUnifiedAdCallback() = UnifiedAdCallback()
    override fun createUnifiedAdParams() = UnifiedAdParams()
}

/** Runs what the main thread has been handed, then waits for the preference writes. */
fun runPending() {
    // Runs every task queued on the main looper, so posted loads and destroys finish before the
    // caller checks the results.
    shadowOf(Looper.getMainLooper()).idle()
    // The database scope runs one job at a time in order, so joining an empty job waits for every
    // write launched before it.
    runBlocking { CampaignInfo.storage.database.scope.launch {}.join() }
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The lateinit context must be set before any load or preference read, or reading it
        // throws.
        AppContextHolder.instance.context = RuntimeEnvironment.getApplication()
        val network = StubNetwork()
        val request = AdRequest("interstitial")
        // Caps image 70 of campaign 7 at 2 impressions per 60-minute period, so the third round's
        // load is expected to be canceled.
        val unit = """{"id":"unit-1","ecpm":0.8,"use_exact_ecpm":true,"init":{"app_key":"demo"},"params":{},
            "freq":{"campaign_id":7,"image_id":70,"impressions":2,"period":60,"cap_type":"image"}}"""
        val callbackHolder = AdCallbackHolder<LoadingCallback>(object : LoadingCallback {
            override fun onLoaded(adObject: AdObject<*, *, *, *>) = println("loaded ${adObject.getId()}")
            override fun onError(error: LoadingError) = println("load failed: $error")
        })
        for (i in 1..3) {
            val ad = ExampleAdObject(request, network, AdUnitData(JSONObject(unit)))
            request.activeObjects.add(ad)
            ad.load(AppContextHolder.instance, request, callbackHolder)
            runPending()
            if (ad.unifiedAd != null) {
                ad.onImpression()
                runPending()
                println("impression $i, the network counted ${ad.unifiedAd?.impressions}")
            }
        }
        // A canceled load removes its active object while the queue is empty, so first() is still
        // the first round's ad, which loaded.
        val ad = request.activeObjects.first() as ExampleAdObject
        ad.handleClick()
        println("click, the network counted ${ad.unifiedAd?.clicks}")
        // A final ild on a unit with use_exact_ecpm true replaces the id and eCPM reported below,
        // so they print ild-1 and 1.5.
        ad.setImpressionLevelData(ImpressionLevelData(true, "ild-1", "exchange", 1.5))
        println("impression-level data: id ${ad.getId()}, demand source ${ad.demandSource}, eCPM ${ad.getEcpm()}")
        // postTask only posts the destroy; it runs when runPending drains the looper.
        ad.postTask()
        runPending()
        println("destroyed, the network counted ${ad.unifiedAd?.destroys}")
    }
}
