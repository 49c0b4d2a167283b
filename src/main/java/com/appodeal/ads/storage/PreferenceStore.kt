package com.appodeal.ads.storage

/**
 * One SharedPreferences file each, named after the entry.
 */
enum class PreferenceStore { CampaignFrequency, CampaignFrequencyClicks }
