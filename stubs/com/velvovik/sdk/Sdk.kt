// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls.
package com.velvovik.sdk

enum class AdFormat(val value: Int, val label: String) {
    BANNER(0, "Banner"),
    INTERSTITIAL(1, "Interstitial"),
    REWARDED(2, "Rewarded"),
    APP_OPEN(3, "App Open"),
    NATIVE(4, "Native"),
    MEDIUM_RECTANGLE(5, "MREC"),
    INLINE_BANNER(6, "Inline Banner");

    val isAdView get() = value == 0 || value == 5 || value == 6
}

/** The loaded ad: revenue is the dollar revenue of one impression. */
class AdContentInfo(
    val format: AdFormat,
    val sourceName: String,
    val revenuePrecision: Int,
    val revenue: Double,
    val creativeId: String?
)

fun interface OnAdImpressionListener {
    fun onAdImpression(info: AdContentInfo)
}
