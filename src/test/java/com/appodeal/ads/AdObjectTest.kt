package com.appodeal.ads

import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.modules.common.internal.adunit.ImpressionLevelData
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.utils.campaign_frequency.CampaignFrequency
import example.ExampleAdObject
import example.runPending
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stub.StubNetwork
import tracking.RequestTracker

@RunWith(RobolectricTestRunner::class)
class AdObjectTest {
    private val network = StubNetwork()
    private val request = AdRequest("interstitial")
    private val results = ArrayList<Any>()
    private val callbackHolder = AdCallbackHolder<LoadingCallback>(object : LoadingCallback {
        override fun onLoaded(adObject: AdObject<*, *, *, *>) {
            results.add(adObject)
        }

        override fun onError(error: LoadingError) {
            results.add(error)
        }
    })

    @Before
    fun setUp() {
        AppContextHolder.instance.context = RuntimeEnvironment.getApplication()
        // The counts live in a companion map shared by every ad object, so without this an earlier
        // test's impressions would cap this test's loads.
        CampaignFrequency.impressionCounts.clear()
    }

    /**
     * extra is spliced in as raw JSON text after params, so it must start with a comma; freq, when
     * given, becomes "freq":{...}. For example, unit(freq = imageCap) gives unit u1 with image 1
     * of campaign 7 capped.
     */
    private fun unit(extra: String = "", freq: String? = null) = JSONObject(
        """{"id":"u1","init":{"app_key":"k"},"params":{}$extra${if (freq == null) "" else ""","freq":{$freq}"""}}"""
    )

    /**
     * When ad is passed, json is ignored and the ad loads with its own unit data.
     */
    private fun load(json: JSONObject, ad: ExampleAdObject = ExampleAdObject(request, network, AdUnitData(json))): ExampleAdObject {
        ad.load(AppContextHolder.instance, request, callbackHolder)
        runPending()
        return ad
    }

    private fun lastResult() = results.last()

    /**
     * Allows one impression of image 1 of campaign 7 per 60-minute period, counted per image.
     */
    private val imageCap = """"campaign_id":7,"image_id":1,"impressions":1,"period":60,"cap_type":"image""""

    @Test
    fun loadInitializesTheNetworkOnceAndReportsLoaded() {
        val ad = load(unit())
        assertSame(ad, lastResult())
        assertEquals(RequestResult.Loaded, ad.getRequestResult())
        assertTrue(ad.loadedTime > 0)
        load(unit())
        assertEquals(2, results.size)
        assertEquals(1, network.initializeCount)
    }

    @Test
    fun loadErrorsReachTheLoadingCallback() {
        val banner = AdRequest("banner")
        // The error is read without draining the looper, so it is reported during load itself.
        ExampleAdObject(banner, network, AdUnitData(unit())).load(AppContextHolder.instance, banner, callbackHolder)
        assertEquals(LoadingError.AdTypeNotSupported, lastResult())
        // Without init, getInitializeParams gives null, which is reported as NotInitialized.
        load(JSONObject("""{"params":{}}"""))
        assertEquals(LoadingError.NotInitialized, lastResult())
        load(JSONObject("""{"init":{},"params":{}}"""))
        assertEquals(LoadingError.NotInitialized, lastResult())
        assertEquals(false, network.isInitialized)
        // Without params, getJSONObject throws, which is reported as IncorrectAdunit.
        load(JSONObject("""{"init":{"app_key":"k"}}"""))
        assertEquals(LoadingError.IncorrectAdunit, lastResult())
        // The later params key, the one with no_fill, is the one loaded, so the load fails with
        // NoFill and the result is marked Failed.
        val failed = load(unit(""","params":{"no_fill":true}"""))
        assertEquals(LoadingError.NoFill, lastResult())
        assertEquals(RequestResult.Failed, failed.getRequestResult())
        // A null unified ad is reported as AdTypeNotSupported.
        load(unit(), object : ExampleAdObject(request, network, AdUnitData(unit())) {
            override fun createUnifiedAd(network: AdNetwork) = null
        })
        assertEquals(LoadingError.AdTypeNotSupported, lastResult())
        // A throw from getAdUnitParams surfaces as InternalError.
        val throwing = object : StubNetwork() {
            override fun getAdUnitParams(contextProvider: AppContextHolder, adObject: AdObject<*, *, *, *>, tracker: RequestTracker): Any =
                throw IllegalStateException()
        }
        load(unit(), ExampleAdObject(request, throwing, AdUnitData(unit())))
        assertEquals(LoadingError.InternalError, lastResult())
    }

    @Test
    fun startLoadingAfterARequestResultDoesNothing() {
        val ad = load(unit())
        val unifiedAd = ad.unifiedAd
        ad.startLoading(AppContextHolder.instance, request, callbackHolder, RequestTracker(NetworkNameSource("stub"), com.appodeal.ads.utils.session.SessionManager.instance))
        runPending()
        assertSame(unifiedAd, ad.unifiedAd)
        assertEquals(1, results.size)
    }

    @Test
    fun impressionIsCountedAndCapsTheNextLoad() {
        val ad = load(unit(freq = imageCap))
        ad.onImpression()
        val first = ad.impressionTime
        ad.onImpression()
        runPending()
        assertEquals(2, ad.unifiedAd!!.impressions)
        assertEquals(first, ad.impressionTime)
        assertEquals(mapOf("1" to 2), CampaignFrequency.impressionCounts["7"])
        load(unit(freq = imageCap))
        assertEquals(LoadingError.Canceled, lastResult())
    }

    @Test
    fun capTypeDecidesWhichImagesCount() {
        load(unit(freq = imageCap)).onImpression()
        runPending()
        load(unit(freq = imageCap.replace("\"image_id\":1", "\"image_id\":2")))
        assertTrue(lastResult() is AdObject<*, *, *, *>)
        load(unit(freq = imageCap.replace("\"image_id\":1", "\"image_id\":2").replace("\"image\"", "\"campaign\"")))
        assertEquals(LoadingError.Canceled, lastResult())
    }

    @Test
    fun sessionAndIntervalCapsBlockEvenUnderThePeriodCap() {
        val sessionCap = imageCap.replace("\"impressions\":1", "\"impressions\":5,\"session\":1")
        load(unit(freq = sessionCap)).onImpression()
        load(unit(freq = sessionCap))
        assertEquals(LoadingError.Canceled, lastResult())
        CampaignFrequency.impressionCounts.clear()
        load(unit(freq = imageCap.replace("\"impressions\":1", "\"impressions\":5,\"interval\":10")))
        assertEquals(LoadingError.Canceled, lastResult())
    }

    @Test
    fun canceledLoadRemovesTheQueuedEntryElseTheActiveObject() {
        load(unit(freq = imageCap)).onImpression()
        runPending()
        val queued = ExampleAdObject(request, network, AdUnitData(unit(freq = imageCap)))
        val active = ExampleAdObject(request, network, AdUnitData(unit(freq = imageCap)))
        request.queue.add(queued)
        request.activeObjects.add(active)
        load(unit(), active)
        assertTrue(request.queue.isEmpty())
        assertEquals(listOf(active), request.activeObjects)
        load(unit(), active)
        assertTrue(request.activeObjects.isEmpty())
    }

    @Test
    fun stopAfterInstallCancelsForAnInstalledPackage() {
        val installed = RuntimeEnvironment.getApplication().packageName
        load(unit(""","package":"$installed"""", "$imageCap,\"stop_after_install\":true"))
        assertEquals(LoadingError.Canceled, lastResult())
        load(unit(""","package":"not.installed"""", "$imageCap,\"stop_after_install\":true"))
        assertTrue(lastResult() is AdObject<*, *, *, *>)
    }

    @Test
    fun badFreqLoadsUncapped() {
        val ad = load(unit(freq = imageCap.replace(",\"cap_type\":\"image\"", "")))
        ad.onImpression()
        load(unit(freq = imageCap.replace(",\"cap_type\":\"image\"", "")))
        assertNull(ad.campaignFrequency)
        assertEquals(2, results.filterIsInstance<AdObject<*, *, *, *>>().size)
    }

    @Test
    fun clickIsForwardedAndStopsTheCampaign() {
        val freq = "$imageCap,\"impressions\":9,\"stop_after_click\":true"
        val ad = load(unit(freq = freq))
        ad.handleClick()
        val first = ad.clickTime
        ad.handleClick()
        runPending()
        assertEquals(2, ad.unifiedAd!!.clicks)
        assertEquals(first, ad.clickTime)
        load(unit(freq = freq))
        assertEquals(LoadingError.Canceled, lastResult())
    }

    @Test
    fun impressionLevelDataReplacesWhatTheGettersReport() {
        val ad = load(unit(""","use_exact_ecpm":true,"ecpm":0.5,"loading_timeout":0"""))
        val ild = ImpressionLevelData(true, "ild", "exchange", 1.5)
        ad.setImpressionLevelData(ild)
        assertSame(ild, ad.impressionLevelData)
        assertEquals("ild", ad.getId())
        assertEquals("exchange", ad.demandSource)
        assertEquals(1.5, ad.getEcpm(), 0.0)
        assertEquals(10000, ad.getLoadingTimeout())
        assertTrue(ShadowLog.getLogsForTag("Appodeal").last().msg.contains(ild.toString()))
        ad.setImpressionLevelData(ImpressionLevelData(false, "", null, 0.0))
        assertSame(ild, ad.impressionLevelData)
        assertEquals("ild", ad.getId())
        assertEquals(1.5, ad.getEcpm(), 0.0)
        val inexact = load(unit(""","ecpm":0.5"""))
        inexact.setImpressionLevelData(ild)
        assertEquals("u1", inexact.getId())
        assertEquals(0.5, inexact.getEcpm(), 0.0)
    }

    @Test
    fun postTaskDestroysTheUnifiedAd() {
        val ad = load(unit())
        ad.postTask()
        assertEquals(0, ad.unifiedAd!!.destroys)
        runPending()
        assertEquals(1, ad.unifiedAd!!.destroys)
    }
}
