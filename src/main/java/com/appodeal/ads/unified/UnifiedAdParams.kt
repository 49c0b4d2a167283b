package com.appodeal.ads.unified

/**
 * What the ad object hands to its unified ad's load beside the network's unit params.
 */
open class UnifiedAdParams
