package com.appodeal.ads.storage

import android.content.Context
import android.content.SharedPreferences
import com.appodeal.ads.context.AppContextHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The preference files on the app context. Writes launched on scope run one at a time, in order.
 */
class Database(private val contextHolder: AppContextHolder) {
    val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    fun getPreferences(store: PreferenceStore): SharedPreferences =
        contextHolder.context.getSharedPreferences(store.name, Context.MODE_PRIVATE)
}

class Storage(val database: Database)
