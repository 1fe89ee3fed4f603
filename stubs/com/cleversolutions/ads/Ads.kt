// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls.
package com.cleversolutions.ads

import android.app.AlertDialog
import android.content.Context
import com.cleversolutions.ads.android.CASBannerView

class AdError(val message: String)

/** Status of a presented ad view; the stand-in reports none. */
interface AdStatusHandler

interface AdViewListener {
    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler)
    fun onAdViewLoaded(view: CASBannerView)
    fun onAdViewFailed(view: CASBannerView, error: AdError)
    fun onAdViewClicked(view: CASBannerView)
}

/** Handed in by the host app. */
interface MediationManager {
    val managerID: String
}

/** Sizes in dp, equal by value. */
data class AdSize(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean = false,
    val isInline: Boolean = false
) {
    companion object {
        val BANNER = AdSize(320, 50)
        val LEADERBOARD = AdSize(728, 90)
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /** Keeps the banner's 320x50 ratio, from 50 dp up to 90 dp high. */
        @Suppress("UNUSED_PARAMETER")
        fun getAdaptiveBanner(context: Context, maxWidthDp: Int) =
            AdSize(maxWidthDp, (maxWidthDp * 50 / 320).coerceIn(50, 90), isAdaptive = true)

        fun getInlineBanner(widthDp: Int, maxHeightDp: Int) =
            AdSize(widthDp, maxHeightDp, isInline = true)
    }
}

/**
 * A plain consent dialog with two choices. The dismiss listener gets 1 for "Agree", 2 for
 * "Disagree" and 0 when the dialog is closed without a choice.
 */
class ConsentFlow {
    private var context: Context? = null
    private var dismissListener: ((Int) -> Unit)? = null

    fun withUIContext(context: Context) = apply { this.context = context }

    fun withDismissListener(listener: (Int) -> Unit) = apply { dismissListener = listener }

    /**
     * This stub shows a plain AlertDialog built from the context given to withUIContext. The CAS
     * SDK shows a consent form from Google's User Messaging Platform instead.
     */
    fun show() {
        var status = 0
        AlertDialog.Builder(context)
            .setTitle("Consent")
            .setMessage("Do you agree to personalised ads?")
            .setPositiveButton("Agree") { _, _ -> status = 1 }
            .setNegativeButton("Disagree") { _, _ -> status = 2 }
            .setOnDismissListener { dismissListener?.invoke(status) }
            .show()
    }
}
