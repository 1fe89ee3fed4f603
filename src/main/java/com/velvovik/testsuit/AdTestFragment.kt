/*
 * Runs a test page for one ad format. onViewCreated creates the format's ad object, or reuses the
 * one already stored on the adapter, registers the shared AdStatusDebugger as its listener, and
 * attaches banner or native views to the page's bannerContainer. Button clicks go through onClick
 * to load, show or hide that ad, and ask the adapter to reload when its list is empty. The ad
 * objects live on the adapter rather than on the view, so they outlive view recreation;
 * onDestroyView detaches the banner so the next view can add it again.
 */
package com.velvovik.testsuit

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdContentCallback
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASInterstitial
import com.velvovik.sdk.screen.CASRewarded
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CASBannerView

/**
 * Fragment to test one CAS ad format: create, load, show and hide its ads.
 *
 * @param format The Ad format for this page
 * @param casId The CAS ID used to create the ads of this page
 */
internal class AdTestFragment(format: AdFormat, casId: String) :
    Fragment(R.layout.cas_testsuit_fragment_list), View.OnClickListener {

    /**
     * Holds every ad object for the page and outlives each view, which is why onViewCreated checks
     * it with ?: before creating anything.
     */
    private val adapter: UnitListAdapter = UnitListAdapter(format, casId)
    /**
     * One instance receives the callbacks of every ad this page creates, including native
     * callbacks forwarded from createNativeCallback.
     */
    private val eventListener: AdStatusDebugger = AdStatusDebugger(format)

    /**
     * Starts false. It is applied to each ad when the ad is created and pushed to existing ads by
     * setAutoloadEnabled.
     */
    private var autoloadEnabled = false

    /** Click "Show", "Hide" or "Load" button */
    override fun onClick(view: View?) {
        // The view is nullable. A null view matches no branch, so that click does nothing.
        when (view?.id) {
            // Banner, MREC and inline banner all use one CASBannerView and differ only in the size
            // set in onViewCreated.
            R.id.showAction -> when (adapter.format) {
                AdFormat.BANNER, AdFormat.MEDIUM_RECTANGLE, AdFormat.INLINE_BANNER -> {
                    adapter.banner?.visibility = View.VISIBLE
                    // Show only reveals the banner, which is created GONE. If the adapter has
                    // nothing listed, a reload is requested as well.
                    if (adapter.isEmpty()) adapter.scheduleReload()
                }
                AdFormat.INTERSTITIAL -> {
                    eventListener.resetIndicators()
                    adapter.interstitial?.show(activity)
                }
                AdFormat.REWARDED -> {
                    eventListener.resetIndicators()
                    // Rewarded is the only show call that also passes eventListener, as a second
                    // argument.
                    adapter.rewarded?.show(activity, eventListener)
                }
                AdFormat.APP_OPEN -> {
                    eventListener.resetIndicators()
                    adapter.appOpen?.show(activity)
                }
                // The native view exists only after the first successful load. Before that
                // nativeView is null and Show has no effect.
                AdFormat.NATIVE -> adapter.nativeView?.visibility = View.VISIBLE
            }
            R.id.loadAction -> {
                when (adapter.format) {
                    AdFormat.BANNER, AdFormat.MEDIUM_RECTANGLE, AdFormat.INLINE_BANNER -> adapter.banner?.load()
                    // The fullscreen loads pass null as their only argument.
                    AdFormat.INTERSTITIAL -> adapter.interstitial?.load(null)
                    AdFormat.REWARDED -> adapter.rewarded?.load(null)
                    AdFormat.APP_OPEN -> adapter.appOpen?.load(null)
                    AdFormat.NATIVE -> adapter.nativeLoader?.load()
                }
                // This runs after the load call for every format.
                if (adapter.isEmpty()) adapter.scheduleReload()
            }
            // Hide acts on both the banner and the native view. Whichever is null for this format
            // is skipped.
            R.id.hideAction -> {
                adapter.banner?.visibility = View.GONE
                adapter.nativeView?.visibility = View.GONE
            }
            // The empty-state button only requests a reload.
            R.id.emptyMediation -> adapter.scheduleReload()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The banner outlives this view, so it is removed from its container here. Without this,
        // the next onViewCreated's addView would throw, because an Android view can have only one
        // parent.
        adapter.banner?.let {
            (it.parent as ViewGroup).removeView(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume asks the adapter to reload and refreshes the debugger.
        adapter.scheduleReload()
        eventListener.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup actions buttons
        view.findViewById<Button>(R.id.loadAction).setOnClickListener(this)
        view.findViewById<Button>(R.id.showAction).setOnClickListener(this)

        val activity = requireActivity()
        // Setup empty mediation view
        val emptyView = view.findViewById<Button>(R.id.emptyMediation)
        // The adapter gets a reference to the empty-state button, and its clicks are routed to
        // onClick like the action buttons.
        adapter.emptyView = emptyView
        emptyView.setOnClickListener(this)
        if (adapter.format == AdFormat.BANNER) {
            emptyView.text = "Select Ad Size and click Show button"
        }

        // Setup List view with been loaded Ads
        val listView = view.findViewById<RecyclerView>(R.id.list)
        listView.layoutManager = LinearLayoutManager(activity)
        listView.adapter = adapter

        // Setup Adapter and create Ads views
        val casId = adapter.casId
        val context = requireContext()
        val format = adapter.format
        // Only formats whose isAdView is false, other than NATIVE, set up the debugger in
        // controlsContainer. The banner and native branches below set it up in bannerContainer.
        if (!format.isAdView && format != AdFormat.NATIVE) {
            val containerView = view.findViewById<ViewGroup>(R.id.controlsContainer)
            eventListener.setup(context, containerView)
        }
        when (format) {
            AdFormat.BANNER, AdFormat.MEDIUM_RECTANGLE, AdFormat.INLINE_BANNER -> {
                // A new banner starts GONE and stays hidden until Show, while still taking every
                // debugger callback.
                val adView = adapter.banner ?: CASBannerView(context, casId).also {
                    adapter.banner = it
                    it.visibility = View.GONE
                    it.setAdListener(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                }

                when (format) {
                    AdFormat.INLINE_BANNER -> {
                        val metrics = context.resources.displayMetrics
                        // The width is the screen width in dp. For example, 1080 px at density
                        // 2.625 gives 411.43, truncated to 411. The value 32 is passed as the
                        // second argument.
                        adView.size = AdSize.getInlineBanner((metrics.widthPixels / metrics.density).toInt(), 32)
                    }
                    AdFormat.MEDIUM_RECTANGLE -> {
                        adView.size = AdSize.MEDIUM_RECTANGLE
                    }
                    else -> {}
                }

                view.findViewById<LinearLayout>(R.id.bannerContainer)?.let {
                    eventListener.setup(context, it)
                    // This runs on every view creation. It works for a reused banner only because
                    // onDestroyView detached it from the previous container.
                    it.addView(adView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                view.findViewById<Button>(R.id.hideAction)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(this@AdTestFragment)
                }
                if (format == AdFormat.BANNER) {
                    // Only plain BANNER shows the size spinner. BannerSizeAdapter receives the
                    // banner and serves as both the item source and the selection listener.
                    view.findViewById<Spinner>(R.id.bannerSize)?.run {
                        visibility = View.VISIBLE
                        val sizeAdapter = BannerSizeAdapter(context, adView)
                        adapter = sizeAdapter
                        setSelection(sizeAdapter.sizeIndex, true)
                        onItemSelectedListener = sizeAdapter
                    }
                }
            }
            AdFormat.INTERSTITIAL -> {
                // The Elvis result is discarded. Only the side effect of creating and storing an
                // interstitial when none exists matters here.
                adapter.interstitial ?: CASInterstitial(context, casId).also {
                    it.setContentCallback(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                    adapter.interstitial = it
                }
            }
            AdFormat.REWARDED -> {
                adapter.rewarded ?: CASRewarded(context, casId).also {
                    it.setContentCallback(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                    // Among the formats, only rewarded enables extra-fill interstitial.
                    it.setExtraFillInterstitialAdEnabled(true)
                    adapter.rewarded = it
                }
            }
            AdFormat.APP_OPEN -> {
                adapter.appOpen ?: CASAppOpen(context, casId).also {
                    it.setContentCallback(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                    adapter.appOpen = it
                }
            }
            AdFormat.NATIVE -> {
                view.findViewById<LinearLayout>(R.id.bannerContainer)
                    ?.let { eventListener.setup(context, it) }
                view.findViewById<Button>(R.id.hideAction)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(this@AdTestFragment)
                }
                // The loader is created once, and its callback is bound to this fragment. The
                // callback reads the fragment's current view at the time it fires, so it still
                // reaches a view created later.
                if (adapter.nativeLoader == null) {
                    adapter.nativeLoader = CASNativeLoader(context, casId, createNativeCallback(context))
                }
                // The impression listener is set again on each view creation, on both new and
                // reused loaders.
                adapter.nativeLoader?.setOnImpressionListener(eventListener)
                // An existing native view is moved from the old view's container into the new one.
                adapter.nativeView?.run {
                    (parent as? ViewGroup)?.removeView(this)
                    view.findViewById<LinearLayout>(R.id.bannerContainer).addView(this)
                }
            }
        }
    }

    fun isAutoloadEnabled(): Boolean = autoloadEnabled

    /**
     * Delegates entirely to adapter.destroyAds.
     */
    fun reloadAds() {
        adapter.destroyAds()
    }

    /**
     * Stores the flag for ads created later and applies it to the banner, interstitial, rewarded
     * and app-open ads that exist. The native loader is not included.
     */
    fun setAutoloadEnabled(enabled: Boolean) {
        autoloadEnabled = enabled
        adapter.banner?.setAutoloadEnabled(enabled)
        adapter.interstitial?.setAutoloadEnabled(enabled)
        adapter.rewarded?.setAutoloadEnabled(enabled)
        adapter.appOpen?.setAutoloadEnabled(enabled)
    }

    private fun createNativeCallback(context: Context): NativeAdContentCallback {
        return object : NativeAdContentCallback {
            override fun onNativeAdLoaded(nativeAd: NativeAdContent, info: AdContentInfo) {
                eventListener.setIndicatorState(2, false, false)
                eventListener.setIndicatorState(3, null, false)
                eventListener.onAdLoaded(info)

                // The previous content is destroyed before being replaced, so the adapter holds
                // only the latest native ad.
                adapter.nativeContent?.destroy()
                adapter.nativeContent = nativeAd

                // The native view is created on the first load only. Later loads rebind new
                // content to the same view. It goes into the page's current view, if any;
                // onViewCreated adds it to a later one.
                if (adapter.nativeView == null) {
                    val nativeView = CASNativeView(context)
                    nativeView.setAdTemplateSize(AdSize.MEDIUM_RECTANGLE)
                    nativeView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    nativeView.bindAdContent(nativeAd)
                    adapter.nativeView = nativeView
                    // If the fragment has no view right now, view is null and nothing is added.
                    // onViewCreated attaches the stored nativeView once a view exists.
                    view?.findViewById<LinearLayout>(R.id.bannerContainer)?.addView(nativeView)
                } else {
                    adapter.nativeView?.bindAdContent(nativeAd)
                }
            }

            override fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo) {
                eventListener.onAdClicked(info)
            }

            override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {
                // The native callbacks carry no format, so AdFormat.NATIVE is passed to the
                // debugger explicitly.
                eventListener.onAdFailedToShow(AdFormat.NATIVE, error)
            }

            override fun onNativeAdFailedToLoad(error: AdError) {
                eventListener.onAdFailedToLoad(AdFormat.NATIVE, error)
            }
        }
    }
}
