/*
 * Carries a network's name into a RequestTracker.
 */
package com.appodeal.ads

class NetworkNameSource(val name: String)
