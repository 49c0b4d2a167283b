/*
 * Continues a load once the network finishes initializing, or passes the initialization error to
 * the loading callback.
 */
package initialization

import com.appodeal.ads.AdCallbackHolder
import com.appodeal.ads.AdObject
import com.appodeal.ads.AdRequest
import com.appodeal.ads.LoadingCallback
import com.appodeal.ads.context.AppContextHolder
import com.appodeal.ads.networking.LoadingError
import tracking.RequestTracker

/**
 * Carries a load into the network's initialization and goes on with it once that has finished.
 */
class InitCallback(
    val adObject: AdObject<*, *, *, *>,
    val contextProvider: AppContextHolder,
    val adRequest: AdRequest,
    val callbackHolder: AdCallbackHolder<LoadingCallback>,
    val tracker: RequestTracker
) {
    fun onInitializationFinished() {
        // Set before loading resumes; AdObjectTest expects a second load on the same network not
        // to initialize it again.
        adObject.network.isInitialized = true
        adObject.startLoading(contextProvider, adRequest, callbackHolder, tracker)
    }

    fun onInitializationFailed(error: LoadingError) {
        // The network stays uninitialized, so AdObjectTest still sees isInitialized false after a
        // failed initialization.
        callbackHolder.callback.onError(error)
    }
}
