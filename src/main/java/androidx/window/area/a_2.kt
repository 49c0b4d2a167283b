package androidx.window.area

import com.appodeal.ads.AdObject

/**
 * A task on an ad object, posted to the main thread; task 12 destroys it.
 */
class a_2(val adObject: AdObject<*, *, *, *>, val task: Int) : Runnable {
    override fun run() {
        when (task) {
            12 -> adObject.destroy()
        }
    }
}
