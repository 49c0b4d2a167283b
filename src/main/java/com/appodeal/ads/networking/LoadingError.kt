/*
 * The reasons a load fails, as passed to LoadingCallback.onError.
 */
package com.appodeal.ads.networking

enum class LoadingError {
    Canceled,
    IncorrectAdunit,
    InternalError,
    NotInitialized,
    AdTypeNotSupported,
    NoFill
}
