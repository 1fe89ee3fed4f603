// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls.
package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.screen.ScreenController
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener

interface ScreenAdContent {
    val isLoaded: Boolean
    fun destroy()
    fun getContentCallback(): ScreenAdContentCallback?
    fun setContentCallback(callback: ScreenAdContentCallback?)
    fun getContentInfo(): AdContentInfo?
    fun getOnImpressionListener(): OnAdImpressionListener?
    fun setOnImpressionListener(listener: OnAdImpressionListener?)
    fun getPlacement(): String?
    fun setPlacement(name: String?)
    fun isAutoloadEnabled(): Boolean
    fun setAutoloadEnabled(value: Boolean)
    fun load(context: Context?)
}

open class ScreenAdContentCallback {
    open fun onAdLoaded(info: AdContentInfo) {}
    open fun onAdFailedToLoad(format: AdFormat, error: AdError) {}
    open fun onAdShowed(info: AdContentInfo) {}
    open fun onAdFailedToShow(format: AdFormat, error: AdError) {}
    open fun onAdClicked(info: AdContentInfo) {}
    open fun onAdDismissed(info: AdContentInfo) {}
}

fun interface OnRewardEarnedListener {
    fun onUserEarnedReward(info: AdContentInfo)
}

/** The screen ads of the stand-in, each through its own controller. */
abstract class ScreenAd internal constructor(context: Context?, casId: String, format: AdFormat) {
    internal val content = ScreenController(context, casId, format)

    fun destroy() = content.destroy()

    fun setContentCallback(callback: ScreenAdContentCallback?) {
        content.handler.contentCallback = callback
    }

    fun setOnImpressionListener(listener: OnAdImpressionListener?) {
        content.impressionListener = listener
    }

    fun setAutoloadEnabled(value: Boolean) = content.changeAutoload(value)

    fun load(context: Context?) = content.load(context, 0)
}

class CASInterstitial(context: Context?, casId: String) :
    ScreenAd(context, casId, AdFormat.INTERSTITIAL) {

    fun show(activity: Activity?) = content.show(activity, false)
}

class CASRewarded(context: Context?, casId: String) : ScreenAd(context, casId, AdFormat.REWARDED) {
    /**
     * The stub only stores this flag and never reads it when loading or showing, whereas in the
     * CAS SDK enabling it lets an interstitial ad be shown in place of a rewarded ad that did not
     * fill.
     */
    private var extraFillInterstitialAd = false

    fun isExtraFillInterstitialAdEnabled() = extraFillInterstitialAd

    fun setExtraFillInterstitialAdEnabled(enabled: Boolean) {
        extraFillInterstitialAd = enabled
    }

    fun show(activity: Activity?, listener: OnRewardEarnedListener?) =
        content.show(activity, false, listener)
}
