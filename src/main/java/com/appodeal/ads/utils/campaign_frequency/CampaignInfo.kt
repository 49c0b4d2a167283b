package com.appodeal.ads.utils.campaign_frequency

import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.storage.Database
import com.appodeal.ads.storage.PreferenceStore
import com.appodeal.ads.storage.Storage
import org.json.JSONObject

/**
 * The stored data of one campaign, under its id: image id to the minutes of its impressions.
 */
class CampaignInfo(val id: String) {
    fun loadData(): JSONObject? =
        storage.database.getPreferences(PreferenceStore.CampaignFrequency).getString(id, null)?.let { JSONObject(it) }

    companion object {
        val storage = Storage(Database(AppContextHolder.instance))
    }
}
