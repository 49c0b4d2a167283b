package com.appodeal.ads.context

import android.content.Context

/**
 * Holds the application context, set once by the app.
 */
class AppContextHolder {
    lateinit var context: Context

    companion object {
        val instance = AppContextHolder()
    }
}
