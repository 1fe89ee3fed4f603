// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls.
package com.cleversolutions.ads.android

import android.content.Context
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdViewListener
import com.velvovik.internal.content.screen.showPlaceholder
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener

object CAS {
    class Settings {
        var debugMode = false
        var mutedAdSounds = false
        var bannerRefreshInterval = 30
        var interstitialInterval = 0
    }

    val settings = Settings()

    /**
     * This stub returns a fixed string, where the CAS SDK reports its own version.
     */
    fun getSDKVersion() = "1.0.0-stand-in"
}

/**
 * Loads into a coloured placeholder of its size. The impression is reported once per loaded ad,
 * as soon as the view is visible.
 */
class CASBannerView(context: Context, private val casId: String) : FrameLayout(context) {
    private var listener: AdViewListener? = null
    private var impressionListener: OnAdImpressionListener? = null
    private var autoload = false
    private var impressionReported = false
    private var destroyed = false

    var contentInfo: AdContentInfo? = null
        private set

    var size = AdSize.BANNER
        set(value) {
            field = value
            if (autoload && isAttachedToWindow) load()
        }

    fun setAdListener(listener: AdViewListener?) {
        this.listener = listener
    }

    fun setOnImpressionListener(listener: OnAdImpressionListener?) {
        impressionListener = listener
    }

    fun setAutoloadEnabled(enabled: Boolean) {
        autoload = enabled
        if (isAttachedToWindow) loadIfAutoload()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loadIfAutoload()
    }

    private fun loadIfAutoload() {
        if (autoload && contentInfo == null) load()
    }

    /**
     * In this stub a load asks MediationAdFactory and draws a coloured placeholder. The CAS SDK
     * requests a real ad through its mediated networks.
     */
    fun load() {
        val format = when {
            size == AdSize.MEDIUM_RECTANGLE -> AdFormat.MEDIUM_RECTANGLE
            size.isInline -> AdFormat.INLINE_BANNER
            else -> AdFormat.BANNER
        }
        MediationAdFactory.load(casId, format) { info, error ->
            if (destroyed) return@load
            if (info == null) {
                listener?.onAdViewFailed(this, error!!)
                return@load
            }
            contentInfo = info
            impressionReported = false
            showPlaceholder(info.sourceName, size) { listener?.onAdViewClicked(this) }
            listener?.onAdViewLoaded(this)
            reportImpression()
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        reportImpression()
    }

    private fun reportImpression() {
        val info = contentInfo ?: return
        if (!impressionReported && visibility == VISIBLE) {
            impressionReported = true
            impressionListener?.onAdImpression(info)
        }
    }

    fun destroy() {
        destroyed = true
        contentInfo = null
        removeAllViews()
    }
}
