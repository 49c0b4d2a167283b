package com.appodeal.ads

/**
 * A task on an ad object, posted to the main thread; task 12 destroys it.
 */
class AdObjectTask(val adObject: AdObject<*, *, *, *>, val task: Int) : Runnable {
    override fun run() {
        when (task) {
            12 -> adObject.destroy()
        }
    }
}
