/*
 * Bundles the network name source and the session manager that are passed to network calls.
 */
package tracking

import com.appodeal.ads.NetworkNameSource
import com.appodeal.ads.utils.session.SessionManager

class RequestTracker(val networkNameSource: NetworkNameSource, val sessionManager: SessionManager)
