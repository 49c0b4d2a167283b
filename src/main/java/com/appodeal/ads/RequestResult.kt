/*
 * The outcome that a unified ad reports for its load.
 */
package com.appodeal.ads

enum class RequestResult { Loaded, Failed }
