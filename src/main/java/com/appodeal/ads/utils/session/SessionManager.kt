/*
 * One process-wide instance, reached through the companion.
 */
package com.appodeal.ads.utils.session

class SessionManager {
    companion object {
        val instance = SessionManager()
    }
}
