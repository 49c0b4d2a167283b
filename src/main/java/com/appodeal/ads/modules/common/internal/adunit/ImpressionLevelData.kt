package com.appodeal.ads.modules.common.internal.adunit

/**
 * Impression-level data that a network reports for a shown ad; a final ild no longer changes.
 */
data class ImpressionLevelData(
    val isFinalIld: Boolean,
    val id: String?,
    val demandSource: String?,
    val ecpm: Double?
)
