/*
 * Listens to banner and full-screen ad events for one AdFormat and shows their progress as a row
 * of small round indicators, while logging each load, click and failure and showing it as a toast.
 * setup must run first: it stores the context, finds the info text view and the container under
 * the root view, and creates the indicator views. Each callback then writes a state into
 * indicatorStates and redraws through updateIndicators, which colors every present indicator by
 * its state.
 */
package com.velvovik.testsuit

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.screen.OnRewardEarnedListener
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView

internal class AdStatusDebugger(private val format: AdFormat) : ScreenAdContentCallback(),
    AdViewListener, OnAdImpressionListener, OnRewardEarnedListener {

    /**
     * Slot i is set by: 0 load, 1 show, 2 impression, 3 click, 4 reward, 5 dismiss or failed show;
     * a slot stays null when setup skips it for this format.
     */
    private val indicators = arrayOfNulls<TextView>(6)
    /**
     * Parallel to indicators: null means unset, and true and false each get their own color;
     * states are kept even for slots without a view.
     */
    private val indicatorStates = arrayOfNulls<Boolean>(6)
    private var infoView: TextView? = null
    private var context: Context? = null

    private val isFullscreenFormat: Boolean get() =
        format == AdFormat.INTERSTITIAL || format == AdFormat.APP_OPEN || format == AdFormat.REWARDED

    private val isRewardedFormat: Boolean get() =
        format == AdFormat.REWARDED

    fun setup(context: Context, infoParent: ViewGroup) {
        this.context = context
        val root = infoParent.rootView as ViewGroup

        infoView = root.findViewById(R.id.infoView)

        // Ad-view formats put their indicators in a separate container, while full-screen formats
        // add them to the controls container.
        val container = root.findViewById<ViewGroup>(
            if (format.isAdView) R.id.callbackIndicatorContainer
            else R.id.controlsContainer
        )

        val labelView = TextView(context).apply {
            text = format.label
            setTextColor(Color.DKGRAY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(toDp(4), 0, toDp(8), 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        container.addView(labelView)

        val abbreviations = arrayOf("L", "S", "I", "C", "R", "D")
        for (i in indicators.indices) {
            // Slots 1 and 5 get views only for full-screen formats, and slot 4 only for rewarded;
            // a banner gets views for slots 0, 2 and 3 only.
            if ((i == 1 || i == 5) && !isFullscreenFormat) {
                indicators[i] = null
                continue
            }
            if (i == 4 && !isRewardedFormat) {
                indicators[i] = null
                continue
            }

            val tv = TextView(context).apply {
                text = abbreviations[i]
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                gravity = Gravity.CENTER
                val size = toDp(18)
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    setMargins(toDp(2), toDp(2), toDp(2), toDp(2))
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#BDBDBD"))
                }
            }
            indicators[i] = tv
            container.addView(tv)
        }
        // Colors the new indicators from any states set before setup.
        refresh()
    }

    private fun toDp(value: Int): Int {
        // Before setup there is no context, so the system display metrics are used; for example,
        // 18 at a density of 2.0 gives 36 pixels, truncated toward zero.
        val density = context?.resources?.displayMetrics
            ?: Resources.getSystem().displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            density
        ).toInt()
    }

    /**
     * Pass update = false to batch several changes and redraw once on the last call.
     */
    fun setIndicatorState(index: Int, state: Boolean?, update: Boolean = true) {
        indicatorStates[index] = state
        if (update) updateIndicators()
    }

    fun resetIndicators() {
        // Load and click go back to unset, while show, impression, reward and slot 5 become false;
        // only the final call redraws.
        setIndicatorState(0, null, false)
        setIndicatorState(1, false, false)
        setIndicatorState(2, false, false)
        setIndicatorState(5, false, false)
        setIndicatorState(4, false, false)
        setIndicatorState(3, null)
    }

    private fun updateIndicators() {
        for (i in indicators.indices) {
            val textView = indicators[i] ?: continue
            // Views whose background is not a GradientDrawable are skipped.
            val drawable = textView.background as? GradientDrawable ?: continue
            when (indicatorStates[i]) {
                null -> drawable.setColor(Color.parseColor("#BDBDBD"))
                true -> drawable.setColor(Color.parseColor("#4CAF50"))
                false -> drawable.setColor(Color.parseColor("#F44336"))
            }
        }
    }

    override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
    }

    override fun onAdViewLoaded(view: CASBannerView) {
        log("AdView Loaded")
        // A newly loaded banner starts fresh: impression goes false and click goes back to unset,
        // with a single redraw at the end.
        setIndicatorState(0, true, false)
        setIndicatorState(2, false, false)
        setIndicatorState(3, null)
        // Throws if the banner reports no content info at this point.
        infoView?.text = describeAd(view.contentInfo!!)
    }

    override fun onAdViewFailed(view: CASBannerView, error: AdError) {
        onAdFailedToLoad(AdFormat.BANNER, error)
    }

    override fun onAdViewClicked(view: CASBannerView) {
        onAdClicked(view.contentInfo!!)
    }

    override fun onAdImpression(info: AdContentInfo)
            = setIndicatorState(2, true)

    override fun onAdClicked(info: AdContentInfo) {
        setIndicatorState(3, true)
        log("${info.format.label} Ad content Clicked ${info.sourceName}")
    }

    override fun onAdLoaded(info: AdContentInfo) {
        setIndicatorState(0, true)
        log("${info.format.label} Ad content Loaded ${info.sourceName}")
        infoView?.text = describeAd(info)
    }

    override fun onAdFailedToLoad(format: AdFormat, error: AdError) {
        setIndicatorState(0, false)
        log("${format.label} Ad content Failed to load: ${error.message}")
        infoView?.text = error.message
    }

    override fun onAdShowed(info: AdContentInfo)
            = setIndicatorState(1, true)

    override fun onAdFailedToShow(format: AdFormat, error: AdError) {
        // A failed show marks slot 1 false and slot 5 true with one redraw.
        setIndicatorState(1, false, false)
        setIndicatorState(5, true)
        log("${format.label} Ad content Failed to show: ${error.message}")
    }

    override fun onAdDismissed(info: AdContentInfo) {
        setIndicatorState(5, true)
        infoView?.text = "Not loaded"
    }

    override fun onUserEarnedReward(info: AdContentInfo)
            = setIndicatorState(4, true)

    private fun describeAd(info: AdContentInfo): String {
        // For example, source name X with precision 2 gives "X (floor: $", then the revenue
        // formatted by Formatting.revenueFormat() and ")", then " Id: " and the creative id only
        // when one is present.
        return buildString {
            append(info.sourceName)
            append(" (")
            append(precisionLabel(info.revenuePrecision))
            append(": $").append(Formatting.revenueFormat().format(info.revenue)).append(")")
            info.creativeId?.let { id ->
                append(" Id: ").append(id)
            }
        }
    }

    fun refresh() = updateIndicators()

    private fun log(text: String, important: Boolean = false) {
        Log.i("CAS", "[Debugger] $text")
        // Every call in this class uses the default, so toasts are always short.
        val dur = if (important) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        Toast.makeText(context, text, dur).show()
    }

    @Suppress("SpellCheckingInspection")
    private fun precisionLabel(precision: Int): String = when (precision) {
        1 -> "precise"
        2 -> "floor"
        3 -> "estimated"
        else -> "unknown"
    }
}
