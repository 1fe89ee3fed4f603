// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls.
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

object CASHandler {

    /** Runs on the main thread: at once when already there. */
    fun main(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else post(action)
    }

    /** Posts to the main looper's queue. */
    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
