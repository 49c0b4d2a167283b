/*
 * Wraps one loading callback so it can be handed along a load.
 */
package com.appodeal.ads

class AdCallbackHolder<T>(val callback: T)
