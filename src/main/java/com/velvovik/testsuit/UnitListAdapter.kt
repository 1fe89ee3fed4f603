/*
 * Lists the mediation units that MediationAdFactory reports for one casId and format, split into a
 * bidding section and a waterfall section, each under its own header row. loadUnits pulls both
 * lists from the factory and registers this adapter for event callbacks. It then swaps the lists
 * inside CASHandler.main before redrawing. After that, onEvent refreshes single rows as units
 * change, and it falls back to a full loadUnits when a unit is not in the current lists. The ad
 * object fields are kept alongside the lists, and destroyAds releases some of them.
 */
package com.velvovik.testsuit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationInternalEventHandler
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.CASRewarded
import com.cleversolutions.ads.android.CASBannerView

class UnitListAdapter(
    val format: AdFormat,
    val casId: String
) : RecyclerView.Adapter<UnitViewHolder>(), MediationInternalEventHandler {
    /**
     * destroyAds clears banner, nativeContent, appOpen, interstitial and rewarded, but leaves
     * nativeLoader, nativeView and emptyView set.
     */
    var banner: CASBannerView? = null
    var appOpen: CASAppOpen? = null
    var interstitial: CASInterstitial? = null
    var rewarded: CASRewarded? = null
    var nativeLoader: CASNativeLoader? = null
    var nativeView: CASNativeView? = null
    var nativeContent: NativeAdContent? = null
    var emptyView: View? = null

    /**
     * Both lists are replaced as a whole inside loadUnits' CASHandler.main block and are never
     * changed in place.
     */
    private var biddingUnits: List<MediationInternalEventUnit> = emptyList()
    private var waterfallUnits: List<MediationInternalEventUnit> = emptyList()

    // Two header rows: one before the bidding units and one before the waterfall units
    override fun getItemCount(): Int {
        return biddingUnits.size + waterfallUnits.size + 2
    }

    /**
     * View type 1 is a header and 0 is a unit row. With 2 bidding units and 3 waterfall units, the
     * headers sit at rows 0 and 3 out of 7.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 || position == biddingUnits.size + 1) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnitViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = if (viewType == 0)
            inflater.inflate(R.layout.cas_testsuit_list_item, parent, false)
        else
            inflater.inflate(R.layout.cas_testsuit_list_header, parent, false)
        return UnitViewHolder(view)
    }

    fun isEmpty(): Boolean {
        return biddingUnits.isEmpty() && waterfallUnits.isEmpty()
    }

    /**
     * Positions map back to list indices by subtracting the headers above them. With 2 bidding
     * units, row 1 is bidding index 0, and row 4 is waterfall index 0 (4 - 2 - 2).
     */
    override fun onBindViewHolder(holder: UnitViewHolder, position: Int) {
        if (position == 0) {
            holder.setTitle("Bidding AdUnits")
        } else if (position == biddingUnits.size + 1) {
            holder.setTitle("Waterfall AdUnits")
        } else if (position < biddingUnits.size + 1) {
            holder.bind(biddingUnits, position - 1)
        } else {
            holder.bind(waterfallUnits, position - 2 - biddingUnits.size)
        }
    }

    /**
     * Each ad is destroyed before its reference is cleared, so a second call finds only nulls and
     * does nothing.
     */
    fun destroyAds() {
        banner?.destroy()
        banner = null
        nativeContent?.destroy()
        nativeContent = null
        appOpen?.destroy()
        appOpen = null
        interstitial?.destroy()
        interstitial = null
        rewarded?.destroy()
        rewarded = null
    }

    fun loadUnits() {
        // Both lists are fetched and this adapter is registered again as the event handler for
        // casId and format, then the lists are replaced and the whole list is redrawn.
        val waterfall = MediationAdFactory.getInternalEventsData(casId, format, false) ?: emptyList()
        val bidding = MediationAdFactory.getInternalEventsData(casId, format, true) ?: emptyList()
        MediationAdFactory.setInternalEventsHandler(casId, this, format)
        // The lists change and the rows update through CASHandler.main, so the RecyclerView sees
        // both on the main thread.
        CASHandler.main {
            waterfallUnits = waterfall
            biddingUnits = bidding
            refreshViews(this)
        }
    }

    /**
     * Defers loadUnits through CASHandler.post instead of running it within the caller's current
     * call.
     */
    fun scheduleReload() {
        CASHandler.post { loadUnits() }
    }

    // Event type 1 refers to a bidding unit, 2 to a waterfall unit
    override fun onEvent(unit: MediationInternalEventUnit, eventType: Int) {
        // The event type also equals the number of header rows above the unit's section, so adding
        // it turns a list index into a row. Bidding index 0 becomes row 1, and waterfall index 0
        // with 3 bidding units becomes row 5.
        when (eventType) {
            1 -> {
                val pos = biddingUnits.indexOf(unit)
                // A unit not found in the current list triggers a full reload instead of a
                // single-row update.
                if (pos < 0) loadUnits()
                else CASHandler.main { notifyItemChanged(pos + eventType) }
            }

            2 -> {
                val pos = waterfallUnits.indexOf(unit)
                if (pos < 0) loadUnits()
                else {
                    // The position is computed outside the posted block, so it uses
                    // biddingUnits.size as it stands when the event arrives.
                    val position = pos + biddingUnits.size + eventType
                    CASHandler.main {
                        notifyItemChanged(position)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The empty view's visibility follows isEmpty, which counts units only, because the two
         * header rows are always present.
         */
        private fun refreshViews(adapter: UnitListAdapter) {
            adapter.emptyView?.visibility = if (adapter.isEmpty()) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
        }
    }
}
