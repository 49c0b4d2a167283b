package com.appodeal.ads.utils.campaign_frequency

import com.appodeal.ads.CapType

/**
 * The frequency caps of one unit, read from its "freq" JSON.
 */
class CampaignFrequency(
    val packageName: String?,
    val campaignId: String,
    val imageId: String,
    val capType: CapType,
    val impressions: Int,
    val period: Int,
    val session: Int,
    val interval: Int,
    val stopAfterInstall: Boolean,
    val stopAfterClick: Boolean
) {
    val info = CampaignInfo("campaign_$campaignId")

    companion object {
        /** Campaign id to image id to impressions shown in this session. */
        val impressionCounts = HashMap<String, HashMap<String, Int>>()
    }
}
