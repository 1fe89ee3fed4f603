// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls.
package com.velvovik.sdk.nativead

import android.content.Context
import android.widget.FrameLayout
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.content.screen.showPlaceholder
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener

interface NativeAdContentCallback {
    fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo)
    fun onNativeAdFailedToLoad(error: AdError)
    fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError)
    fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo)
}

class NativeAdContent internal constructor(
    internal val info: AdContentInfo,
    internal val loader: CASNativeLoader
) {
    internal var destroyed = false
    internal var impressionReported = false

    /**
     * Destroying here only sets a flag so that a later bindAdContent reports a failed show,
     * whereas the CAS SDK also releases the native ad's resources.
     */
    fun destroy() {
        destroyed = true
    }
}

class CASNativeLoader(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val casId: String,
    internal val callback: NativeAdContentCallback
) {
    internal var impressionListener: OnAdImpressionListener? = null

    fun setOnImpressionListener(listener: OnAdImpressionListener?) {
        impressionListener = listener
    }

    fun load() {
        MediationAdFactory.load(casId, AdFormat.NATIVE) { info, error ->
            if (info == null) callback.onNativeAdFailedToLoad(error!!)
            else callback.onNativeAdLoaded(NativeAdContent(info, this), info)
        }
    }
}

/** Shows the bound content as a placeholder of the template size. */
class CASNativeView(context: Context) : FrameLayout(context) {
    private var templateSize = AdSize.MEDIUM_RECTANGLE

    fun setAdTemplateSize(size: AdSize) {
        templateSize = size
    }

    fun bindAdContent(content: NativeAdContent) {
        val callback = content.loader.callback
        if (content.destroyed) {
            callback.onNativeAdFailedToShow(content, AdError("Ad content is destroyed"))
            return
        }
        showPlaceholder(content.info.sourceName, templateSize) {
            callback.onNativeAdClicked(content, content.info)
        }
        if (!content.impressionReported) {
            content.impressionReported = true
            content.loader.impressionListener?.onAdImpression(content.info)
        }
    }
}
