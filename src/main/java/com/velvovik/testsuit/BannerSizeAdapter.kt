/*
 * Feeds a spinner with banner size choices and, as its selection listener, applies the chosen size
 * to the given CASBannerView. sizeIndex maps the banner's current size back to a position so the
 * spinner can start on it. Adaptive sizes are computed from the usable screen width in dp for the
 * requested orientation.
 */
package com.velvovik.testsuit

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CASBannerView

class BannerSizeAdapter(
    context: Context,
    private val banner: CASBannerView
) : ArrayAdapter<String>(
    context,
    android.R.layout.simple_spinner_dropdown_item,
    arrayOf(
        "320x50", "728x90",
        "Adaptive Portrait", "Adaptive Landspace"
    )
), AdapterView.OnItemSelectedListener {

    private val orientation: Int
        get() = context.resources.configuration.orientation

    /**
     * Adaptive and inline sizes are told apart by the current orientation, not by the width they
     * were built with.
     */
    val sizeIndex: Int get() {
        val size = banner.size
        return when {
            size.isAdaptive -> {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) 2 else 3
            }
            size.isInline -> {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) 4 else 5
            }
            size == AdSize.LEADERBOARD -> 1
            size == AdSize.MEDIUM_RECTANGLE -> 2
            else -> 0
        }
    }

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        index: Int,
        id: Long
    ) {
        val newSize = when(index) {
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.getAdaptiveBanner(context, getAvailableSizeDp(Configuration.ORIENTATION_PORTRAIT))
            3 -> AdSize.getAdaptiveBanner(context, getAvailableSizeDp(Configuration.ORIENTATION_LANDSCAPE))
            4 -> AdSize.getInlineBanner(getAvailableSizeDp(Configuration.ORIENTATION_PORTRAIT), 32)
            5 -> AdSize.getInlineBanner(getAvailableSizeDp(Configuration.ORIENTATION_LANDSCAPE), 32)
            else -> AdSize.BANNER
        }
        // The size is assigned only when it differs, so choosing the same entry again leaves the
        // banner as it is.
        if (newSize != banner.size) {
            banner.size = newSize
        }
    }

    override fun onNothingSelected(view: AdapterView<*>?) {

    }

    private fun getAvailableSizeDp(dim: Int): Int {
        val metrics = context.resources.displayMetrics
        val availableSize: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = banner.rootWindowInsets.getInsets(WindowInsets.Type.displayCutout())
            // When the requested orientation matches the current one the width is used; otherwise
            // the height stands in for the other orientation's width. Display cutout insets on
            // that axis are subtracted.
            availableSize = if (orientation == dim) {
                metrics.widthPixels - insets.left - insets.right
            } else {
                metrics.heightPixels - insets.top - insets.bottom
            }

        } else {
            availableSize = if (orientation == dim) metrics.widthPixels else metrics.heightPixels
        }
        // For example, 1080 pixels at density 2.75 gives 392 dp after truncation.
        return (availableSize / metrics.density).toInt()
    }
}
