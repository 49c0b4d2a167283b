package com.appodeal.ads

import java.util.UUID

/**
 * One request for an ad type: the ad objects still waiting in its queue and those loading now.
 */
open class AdRequest(val adType: String) {
    val queue = ArrayList<AdObject<*, *, *, *>>()
    val activeObjects = ArrayList<AdObject<*, *, *, *>>()
    val impressionId: String = UUID.randomUUID().toString()
}
