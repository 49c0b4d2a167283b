/*
 * Wraps one ad unit from a mediation response and takes it from load through impression, click and
 * destroy. load first applies optional frequency caps read from the unit's "freq" JSON. It checks
 * them against stored impression minutes, stored click times and an in-memory per-campaign
 * impression count, and cancels the request when a cap is hit. Otherwise it verifies the network,
 * initializes it if needed, and passes to startLoading, which builds the unified ad, its params
 * and its callback, then posts the load to the main thread. onImpression and handleClick write the
 * data that later cap checks read.
 */
package com.appodeal.ads

import android.content.pm.PackageManager
import androidx.annotation.NonNull
import com.appodeal.ads.analytics.AppodealAnalytics
import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.modules.common.internal.adunit.ImpressionLevelData
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.storage.PreferenceStore
import com.appodeal.ads.unified.UnifiedAd
import com.appodeal.ads.unified.UnifiedAdCallback
import com.appodeal.ads.unified.UnifiedAdParams
import com.appodeal.ads.utils.Log
import com.appodeal.ads.utils.campaign_frequency.CampaignFrequency
import com.appodeal.ads.utils.campaign_frequency.CampaignInfo
import com.appodeal.ads.utils.session.SessionManager
import tracking.RequestTracker
import initialization.InitCallback
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Most AdInterface getters below read straight through adData, so anything that changes adData (as
 * setImpressionLevelData does) changes what they report.
 */
abstract class AdObject<AdRequestType : AdRequest, UnifiedAdType : UnifiedAd, UnifiedAdParamsType : UnifiedAdParams, UnifiedAdCallbackType : UnifiedAdCallback>(
    val adRequest: AdRequestType,
    val network: AdNetwork,
    val adData: AdUnitData,
    val defaultLoadingTimeout: Int
) : AdInterface {

    /**
     * The three unified fields stay null until startLoading fills them; destroy, handleClick and
     * onImpression skip the ad call while unifiedAd is null.
     */
    var unifiedAd: UnifiedAdType? = null
    var unifiedAdParams: UnifiedAdParamsType? = null
    var unifiedAdCallback: UnifiedAdCallbackType? = null
    var impressionLevelData: ImpressionLevelData? = null
        private set
    /**
     * Set by load only when "freq" is present; null otherwise or after a parse failure, and then
     * onImpression and handleClick record nothing for capping.
     */
    var campaignFrequency: CampaignFrequency? = null

    /**
     * clickTime and impressionTime are set once, on the first click or impression; 0 means it has
     * not happened yet.
     */
    var firstRequestTime: Long = 0
    var clickTime: Long = 0
    var impressionTime: Long = 0
    var loadedTime: Long = 0
    val pendingEntries: ArrayList<Any> = ArrayList()
    var loadAttempts: Int = 1

    var isDestroyed = false

    /**
     * Starts as the network name and may be replaced by a non-empty demand source in
     * setImpressionLevelData.
     */
    var demandSource: String = network.name

    /**
     * May return null, in which case startLoading posts PostLoadRunnable instead of loading.
     */
    abstract fun createUnifiedAd(network: AdNetwork): UnifiedAdType?
    abstract fun createUnifiedAdCallback(): UnifiedAdCallbackType
    abstract fun createUnifiedAdParams(): UnifiedAdParamsType

    fun load(
        contextProvider: AppContextHolder,
        adRequest: AdRequest,
        callbackHolder: AdCallbackHolder<LoadingCallback>
    ) {
        val freq = adData.jsonData.optJSONObject("freq")
        val loadingCallback = callbackHolder.callback
        if (freq != null) {
            val pack = adData.jsonData.optString("package")
            var campaignFrequency: CampaignFrequency?
            try {
                // campaign_id, image_id, impressions, period and cap_type are required, and
                // getInt/getString throw when one is missing or mistyped, leaving
                // campaignFrequency null so the unit loads uncapped; session defaults to -1 and
                // interval to 0, and both count only when above 0.
                val campaignId = freq.getInt("campaign_id").toString()
                val imageId = freq.getInt("image_id").toString()
                val impressions = freq.getInt("impressions")
                val period = freq.getInt("period")
                val session = freq.optInt("session", -1)
                val interval = freq.optInt("interval", 0)
                freq.optBoolean("per_app", false)
                val stopAfterInstall = freq.optBoolean("stop_after_install", false)
                val stopAfterClick = freq.optBoolean("stop_after_click", false)
                // Any cap_type other than "image", including a different spelling, caps by
                // campaign.
                val capType: CapType = if (freq.getString("cap_type") == "image") CapType.Image else CapType.Campaign
                campaignFrequency = CampaignFrequency(
                    pack,
                    campaignId,
                    imageId,
                    capType,
                    impressions,
                    period,
                    session,
                    interval,
                    stopAfterInstall,
                    stopAfterClick
                )
            } catch (t: Throwable) {
                Log.log(t)
                campaignFrequency = null
            }
            // Assigned even when null, so a failed parse clears any earlier value on this object.
            this.campaignFrequency = campaignFrequency
            if (campaignFrequency != null) {
                val applicationContext = contextProvider.context.applicationContext
                val packageName = campaignFrequency.packageName
                val campaignId = campaignFrequency.campaignId
                // Frequency capping; any failure while checking lets the campaign load
                val canLoad = try {
                    // The labeled run lets each check return its verdict early; reaching the end
                    // yields the combined cap result.
                    run check@{
                        if (packageName != null && campaignFrequency.stopAfterInstall) {
                            try {
                                // getApplicationInfo returns only for an installed package and
                                // throws NameNotFoundException otherwise, so returning normally
                                // means the advertised app is already present.
                                applicationContext.packageManager.getApplicationInfo(packageName, 0)
                                Log.log(
                                    "CampaignFrequency",
                                    "Can Load Campaign",
                                    campaignId + " skipped: " + packageName + " is already installed"
                                )
                                return@check false
                            } catch (e: PackageManager.NameNotFoundException) {
                                // not installed, go on checking
                            }
                        }

                        val info = campaignFrequency.info
                        if (campaignFrequency.stopAfterClick) {
                            // Any stored click time under info.id blocks the campaign; -1 is the
                            // value used when no click has been recorded.
                            val prefs = CampaignInfo.storage.database.getPreferences(
                                PreferenceStore.CampaignFrequencyClicks
                            )
                            if (prefs.getLong(info.id, -1L) != -1L) {
                                Log.log(
                                    "CampaignFrequency",
                                    "Can Load Campaign",
                                    campaignId + " skipped: already clicked"
                                )
                                return@check false
                            }
                        }

                        // capImpressions collects stored impression times in minutes since the
                        // epoch, as written by onImpression, and lastImpressionMinute ends as the
                        // latest of them, or 0 when none exist.
                        var totalImpressions: Int
                        var lastImpressionMinute = 0
                        val capImpressions = ArrayList<Int>()
                        val loadData = info.loadData()
                        when (campaignFrequency.capType) {
                            CapType.Campaign -> {
                                // Campaign capping gathers the minutes from every image key in the
                                // stored JSON.
                                loadData?.let { json ->
                                    val iterator = json.keys()
                                    while (iterator.hasNext()) {
                                        val impsForKey = json.getJSONArray(iterator.next())
                                        for (i in 0 until impsForKey.length()) {
                                            val imp = impsForKey.getInt(i)
                                            capImpressions.add(imp)
                                            if (imp > lastImpressionMinute) {
                                                lastImpressionMinute = imp
                                            }
                                        }
                                    }
                                }

                                // impressionCounts maps campaign id to image id to count and is
                                // filled by onImpression; here every image's count for the
                                // campaign is summed.
                                val impressions = CampaignFrequency.impressionCounts[campaignId]
                                totalImpressions = 0
                                if (impressions != null) {
                                    for (i in impressions.values) {
                                        totalImpressions += i
                                    }
                                }
                            }
                            CapType.Image -> {
                                val imageId = campaignFrequency.imageId
                                // Image capping reads only this image's minute array and this
                                // image's in-memory count.
                                loadData?.let { json ->
                                    if (json.has(imageId)) {
                                        val impsForImage = json.getJSONArray(imageId)
                                        for (i in 0 until impsForImage.length()) {
                                            val imp = impsForImage.getInt(i)
                                            capImpressions.add(imp)
                                            if (imp > lastImpressionMinute) {
                                                lastImpressionMinute = imp
                                            }
                                        }
                                    }
                                }

                                val impressions = CampaignFrequency.impressionCounts[campaignId]
                                totalImpressions =
                                    if (impressions != null && impressions.containsKey(imageId)) impressions[imageId]!! else 0
                            }
                        }

                        // Example: now is minute 1000 and period is 60, so startMinute is 940;
                        // stored minutes 930, 950 and 990 give impressionInPeriod 2, and with
                        // impressions 2 the result is false.
                        val startMinute =
                            System.currentTimeMillis() / 1000 / 60 - campaignFrequency.period
                        var impressionInPeriod = 0
                        for (minute in capImpressions) {
                            if (minute >= startMinute) {
                                impressionInPeriod++
                            }
                        }
                        var result = impressionInPeriod < campaignFrequency.impressions
                        // Session cap example: session 3 and totalImpressions 3 blocks the load;
                        // session -1 or 0 skips this test.
                        if (campaignFrequency.session > 0) {
                            result = result && totalImpressions < campaignFrequency.session
                        }
                        val intervalStartMinute =
                            System.currentTimeMillis() / 1000 / 60 - campaignFrequency.interval
                        // The latest impression must fall before now minus interval; with interval
                        // 10, now 1000 and latest 995, the test 995 < 990 fails and the load is
                        // blocked.
                        if (campaignFrequency.interval > 0) {
                            result = result && lastImpressionMinute < intervalStartMinute
                        }
                        // Only the first matching reason is logged, checked in the order interval,
                        // session, period.
                        if (!result) {
                            if (campaignFrequency.interval > 0 && lastImpressionMinute >= intervalStartMinute) {
                                Log.log(
                                    "CampaignFrequency",
                                    "Can Load Campaign",
                                    campaignId + " skipped: impression limit per interval was reached"
                                )
                            } else if (campaignFrequency.session > 0 && totalImpressions >= campaignFrequency.session) {
                                Log.log(
                                    "CampaignFrequency",
                                    "Can Load Campaign",
                                    campaignId + " skipped: impression limit per session was reached"
                                )
                            } else if (impressionInPeriod >= campaignFrequency.impressions) {
                                Log.log(
                                    "CampaignFrequency",
                                    "Can Load Campaign",
                                    campaignId + " skipped: impression limit was reached"
                                )
                            }
                        }
                        result
                    }
                } catch (t: Exception) {
                    Log.log(t)
                    true
                }
                if (!canLoad) {
                    // On cancel, the first queued entry whose ad data id matches this object's id
                    // is removed; if none matches, this object is removed from activeObjects
                    // instead, then Canceled is reported and loading stops.
                    val iterator = adRequest.queue.iterator()
                    while (true) {
                        if (!iterator.hasNext()) {
                            adRequest.activeObjects.remove(this)
                            break
                        }
                        val queued = iterator.next()
                        if (queued.adData.id == getId()) {
                            adRequest.queue.remove(queued)
                            // Breaking right after the removal keeps the iterator from being used
                            // once the queue has changed.
                            break
                        }
                    }
                    loadingCallback.onError(LoadingError.Canceled)
                    return
                }
            }
        }
        val adType = adRequest.adType
        // A non-null verification error is reported as the loading error and nothing further
        // happens.
        val verificationError = network.verifyLoadAvailability(adType)
        if (verificationError != null) {
            loadingCallback.onError(verificationError)
        } else {
            // One tracker is made per load and passed to either initialize or startLoading.
            val tracker = RequestTracker(
                NetworkNameSource(network.name),
                SessionManager.instance
            )
            if (!network.isInitialized) {
                val initCallback = InitCallback(this, contextProvider, adRequest, callbackHolder, tracker)
                val params = network.getInitializeParams(adData.jsonData)
                // With no initialize params the network is not initialized; PostLoadRunnable is
                // posted to the main thread instead.
                if (params == null) {
                    MainThreadHandler.handler.post(PostLoadRunnable(callbackHolder, adRequest, 0))
                } else {
                    // InitCallback carries this object, the context, request, callbacks and
                    // tracker into the network's initialization call.
                    network.initialize(contextProvider, params, tracker, initCallback)
                }
            } else {
                startLoading(contextProvider, adRequest, callbackHolder, tracker)
            }
        }
    }

    fun startLoading(
        contextProvider: AppContextHolder,
        adRequest: AdRequest,
        callbackHolder: AdCallbackHolder<LoadingCallback>,
        requestTracker: RequestTracker
    ) {
        // Once adData has a request result, a repeat call does nothing, so no second unified ad is
        // created.
        if (adData.requestResult != null) return
        unifiedAd = createUnifiedAd(network)
        if (unifiedAd == null) {
            MainThreadHandler.handler.post(PostLoadRunnable(callbackHolder, adRequest, 1))
        } else {
            // Params and callback are created before getAdUnitParams runs, and that call receives
            // this object.
            unifiedAdParams = createUnifiedAdParams()
            unifiedAdCallback = createUnifiedAdCallback()
            try {
                // A failure building unit params is reported as IncorrectAdunit for a
                // JSONException and InternalError for anything else; on success the load object is
                // posted to the main thread handler.
                val unifiedParams = network.getAdUnitParams(contextProvider, this, requestTracker)
                MainThreadHandler.handler.post(
                    UnifiedAdLoadRunnable(
                        this,
                        contextProvider,
                        unifiedParams,
                        callbackHolder,
                        adRequest
                    )
                )
            } catch (t: Throwable) {
                val loadingCallback = callbackHolder.callback
                Log.log(t)
                if (t is JSONException) {
                    loadingCallback.onError(LoadingError.IncorrectAdunit)
                } else {
                    loadingCallback.onError(LoadingError.InternalError)
                }
            }
        }
    }

    /**
     * Every call emits an analytics event, null included; only a final ild is kept as
     * impressionLevelData.
     */
    fun setImpressionLevelData(ild: ImpressionLevelData?) {
        AppodealAnalytics.internalEvent(InternalEventProvider(0, this, ild))
        if (ild != null && ild.isFinalIld) {
            impressionLevelData = ild
        }
        // With exact eCPM on, a non-empty ild id replaces adData.id, which changes getId() and the
        // queue match used when a load is cancelled; an ecpm of null or 0.0 keeps the old value,
        // while 1.5 replaces it.
        if (adData.useExactEcpm && ild != null) {
            ild.id?.let { if (it.isNotEmpty()) adData.id = it }
            ild.demandSource?.let {
                if (it.isNotEmpty()) demandSource = it
            }

            val ecpm = ild.ecpm
            if (ecpm != null && ecpm > 0.0) {
                adData.ecpm = ecpm
            }
        }
    }

    /**
     * pendingEntries is never filled here, so this reflects only what other code adds.
     */
    fun hasPendingEntries(): Boolean = pendingEntries.isNotEmpty()

    final override fun getMediatorName(): String = adData.mediatorName

    final override fun getAdUnitName(): String = adData.adUnitName

    final override fun getId(): String = adData.id

    final override fun getEcpm(): Double = adData.ecpm

    final override fun getExpTime(): Long = adData.expTime

    final override fun getRequestResult(): RequestResult? = adData.requestResult

    final override fun isPrecache(): Boolean = adData.isPrecache

    final override fun getImpressionInterval(): Int = adData.impressionInterval

    /**
     * A configured timeout of 0 or below, e.g. -1, falls back to defaultLoadingTimeout; 5000 is
     * used as is.
     */
    final override fun getLoadingTimeout(): Int =
        if (adData.loadingTimeout <= 0) defaultLoadingTimeout else adData.loadingTimeout

    final override fun isAsync(): Boolean = adData.isAsync

    final override fun shouldGetNetworkEcpm(): Boolean = adData.shouldGetNetworkEcpm

    final override fun shouldUseExactEcpm(): Boolean = adData.useExactEcpm

    final override fun isMuted(): Boolean? = adData.isMuted

    final override fun getJsonData(): JSONObject = adData.jsonData

    final override fun getStatus(): String = adData.status

    @NonNull
    open fun getImpressionId(): String = adRequest.impressionId

    /**
     * Records the click time under the campaign info id, which load's stopAfterClick check reads,
     * forwards the click to the unified ad and keeps the first click time only.
     */
    fun handleClick() {
        campaignFrequency?.let { frequencyInfo ->
            try {
                val campInfo = frequencyInfo.info
                val storage = CampaignInfo.storage
                val infoId = campInfo.id
                val currentTime = System.currentTimeMillis()
                val database = storage.database
                // The preference write is launched on the database scope rather than done inline;
                // the id and time are captured beforehand.
                database.scope.launch {
                    database.getPreferences(PreferenceStore.CampaignFrequencyClicks)
                        .edit()
                        .putLong(infoId, currentTime)
                        .apply()
                }
            } catch (t: Exception) {
                Log.log(t)
            }
        }
        unifiedAd?.onClicked()
        if (clickTime == 0L) {
            clickTime = System.currentTimeMillis()
        }
    }

    /**
     * Only forwards onDestroy to the unified ad; subclasses can extend it.
     */
    open fun destroy() {
        unifiedAd?.onDestroy()
    }

    /**
     * Feeds the cap checks in load by appending the current minute to this image's stored array,
     * persisting it, and incrementing the in-memory count for campaign and image.
     */
    fun onImpression() {
        val campaignFrequency = this.campaignFrequency
        if (campaignFrequency != null) {
            val campInfo = campaignFrequency.info
            val campaignId = campaignFrequency.campaignId
            val imageId = campaignFrequency.imageId
            AppContextHolder.instance.context.applicationContext
            try {
                var loadData = campInfo.loadData()
                // Without stored data a fresh object is used, so the first impression creates the
                // image's array.
                if (loadData == null) loadData = JSONObject()
                try {
                    val campImps = if (loadData.has(imageId)) {
                        loadData.getJSONArray(imageId)
                    } else {
                        JSONArray()
                    }
                    // Minutes since the epoch, the same unit load compares against period and
                    // interval.
                    campImps.put(System.currentTimeMillis() / 1000 / 60)
                    loadData.put(imageId, campImps)
                } catch (t: Exception) {
                    Log.log(t)
                }
                try {
                    val storage = CampaignInfo.storage
                    val infoId = campInfo.id
                    // The JSON is turned into a string before the launch, so the async write
                    // stores this snapshot.
                    val jsonData = loadData.toString()
                    val database = storage.database
                    database.scope.launch {
                        database.getPreferences(PreferenceStore.CampaignFrequency)
                            .edit()
                            .putString(infoId, jsonData)
                            .apply()
                    }
                } catch (t: Exception) {
                    Log.log(t)
                }

                // The per-campaign map is created on first use; example: {} becomes {campaignId:
                // {imageId: 1}} after one impression.
                var campImpsCount: HashMap<String, Int>?
                if (CampaignFrequency.impressionCounts.containsKey(campaignId)) {
                    campImpsCount = CampaignFrequency.impressionCounts[campaignId]
                } else {
                    campImpsCount = HashMap()
                    CampaignFrequency.impressionCounts[campaignId] = campImpsCount
                }
                val i = if (campImpsCount != null && campImpsCount.containsKey(imageId)) campImpsCount[imageId]!! else 0
                campImpsCount!![imageId] = i + 1
            } catch (t: Exception) {
                Log.log(t)
            }
        }
        unifiedAd?.onImpression()
        // Only the first impression time is kept.
        if (impressionTime == 0L) {
            impressionTime = System.currentTimeMillis()
        }
    }

    /**
     * Posts a runnable built from this object to the main thread handler.
     */
    fun postTask() {
        MainThreadHandler.handler.post(AdObjectTask(this, 12))
    }
}
