package com.appodeal.ads

import com.appodeal.ads.modules.common.internal.adunit.ImpressionLevelData

/**
 * An analytics event about an ad object; kind 0 carries its impression-level data.
 */
data class InternalEventProvider(val kind: Int, val adObject: AdObject<*, *, *, *>, val ild: ImpressionLevelData?)
