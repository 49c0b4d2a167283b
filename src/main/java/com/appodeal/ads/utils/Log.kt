/*
 * Writes to Android's log under the tag Appodeal: throwables as warnings, events as debug lines.
 */
package com.appodeal.ads.utils

object Log {
    private const val TAG = "Appodeal"

    fun log(t: Throwable) {
        android.util.Log.w(TAG, t)
    }

    fun log(tag: String, event: String, message: String) {
        android.util.Log.d(TAG, "[$tag] $event: $message")
    }
}
