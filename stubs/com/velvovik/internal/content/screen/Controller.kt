// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls, and the placeholder that takes the place of a real ad.
package com.velvovik.internal.content.screen

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.velvovik.sdk.screen.ScreenAdContentCallback

class ScreenContentHandler {
    var placement: String? = null
    var contentCallback: ScreenAdContentCallback? = null
}

/**
 * One screen ad: loads through [MediationAdFactory.load] and shows a full-screen placeholder
 * dialog. The context is not needed by the stand-in.
 */
open class ScreenController(
    @Suppress("UNUSED_PARAMETER") context: Context?,
    private val casId: String,
    private val format: AdFormat
) {
    val handler = ScreenContentHandler()
    var impressionListener: OnAdImpressionListener? = null
    var contentInfo: AdContentInfo? = null
        private set
    var autoload = false
        private set
    var autoshow = false
        private set
    private var destroyed = false

    fun currentCallback() = handler.contentCallback

    fun changePlacement(name: String?) {
        handler.placement = name
    }

    fun changeAutoload(value: Boolean) {
        autoload = value
        if (value && contentInfo == null) load(null, 0)
    }

    fun changeAutoshow(value: Boolean) {
        autoshow = value
    }

    fun isAdLoaded() = contentInfo != null

    @Suppress("UNUSED_PARAMETER")
    fun load(context: Context?, attempt: Int) {
        MediationAdFactory.load(casId, format) { info, error ->
            if (destroyed) return@load
            contentInfo = info
            if (info != null) currentCallback()?.onAdLoaded(info)
            else currentCallback()?.onAdFailedToLoad(format, error!!)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun show(activity: Activity?, fromAutoshow: Boolean, reward: OnRewardEarnedListener? = null) {
        val info = contentInfo
        if (info == null || activity == null) {
            val message = if (info == null) "Ad not ready" else "No activity to show in"
            currentCallback()?.onAdFailedToShow(format, AdError(message))
            return
        }
        contentInfo = null
        // In this stub the ad is a full-screen Dialog holding a placeholder and a Close button,
        // and load ignores both its context and its attempt arguments.
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(
            placeholder(activity, info.sourceName).apply {
                setOnClickListener { currentCallback()?.onAdClicked(info) }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        layout.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setContentView(layout)
        dialog.setOnDismissListener {
            reward?.onUserEarnedReward(info)
            currentCallback()?.onAdDismissed(info)
            if (autoload && !destroyed) load(null, 0)
        }
        dialog.show()
        currentCallback()?.onAdShowed(info)
        impressionListener?.onAdImpression(info)
    }

    fun destroy() {
        destroyed = true
        contentInfo = null
    }
}

class AppOpenController(context: Context?, casId: String) :
    ScreenController(context, casId, AdFormat.APP_OPEN)

/** The plain placeholder of an ad: one solid colour with the source name. */
internal fun placeholder(context: Context, text: String) = TextView(context).apply {
    this.text = text
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
    setBackgroundColor(Color.rgb(25, 118, 210))
}

/** Replaces the children of this view with a placeholder of [size] in dp. */
internal fun ViewGroup.showPlaceholder(text: String, size: AdSize, onClick: () -> Unit) {
    removeAllViews()
    val density = resources.displayMetrics.density
    addView(
        placeholder(context, text).apply { setOnClickListener { onClick() } },
        ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
    )
}
