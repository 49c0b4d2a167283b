/*
 * One shared Handler for posting work onto the main looper.
 */
package com.appodeal.ads

import android.os.Handler
import android.os.Looper

object MainThreadHandler {
    val handler = Handler(Looper.getMainLooper())
}
