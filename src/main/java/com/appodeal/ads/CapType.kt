/*
 * Whether a frequency cap counts impressions per campaign or per image.
 */
package com.appodeal.ads

enum class CapType { Campaign, Image }
