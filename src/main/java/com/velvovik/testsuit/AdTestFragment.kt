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
     * The adapter holds the created ads. onViewCreated creates an ad only where the adapter holds
     * none, so ads survive view rebuilds.
     */
    private val adapter: UnitListAdapter = UnitListAdapter(format, casId)
    private val eventListener: AdStatusDebugger = AdStatusDebugger(format)

    /**
     * Off by default. It is copied into each ad when created, and setAutoloadEnabled pushes later
     * changes to ads that already exist.
     */
    private var autoloadEnabled = false

    /** Click "Show", "Hide" or "Load" button */
    override fun onClick(view: View?) {
        when (view?.id) {
            // Values 0, 5 and 6 all use one CASBannerView and differ only in the size set in
            // onViewCreated. Value 4 is native.
            R.id.showAction -> when (adapter.format.value) {
                0, 5, 6 -> {
                    adapter.banner?.visibility = View.VISIBLE
                    if (adapter.isEmpty()) adapter.scheduleReload()
                }
                1 -> {
                    // Indicators are cleared before each show so the states shown belong to this
                    // attempt only.
                    eventListener.resetIndicators()
                    adapter.interstitial?.show(activity)
                }
                2 -> {
                    eventListener.resetIndicators()
                    adapter.rewarded?.show(activity, eventListener)
                }
                3 -> {
                    eventListener.resetIndicators()
                    adapter.appOpen?.show(activity)
                }
                // The native view stays null until the first load callback, so Show does nothing
                // before a load.
                4 -> adapter.nativeView?.visibility = View.VISIBLE
            }
            R.id.loadAction -> {
                when (adapter.format.value) {
                    0, 5, 6 -> adapter.banner?.load()
                    1 -> adapter.interstitial?.load(null)
                    2 -> adapter.rewarded?.load(null)
                    3 -> adapter.appOpen?.load(null)
                    4 -> adapter.nativeLoader?.load()
                }
                if (adapter.isEmpty()) adapter.scheduleReload()
            }
            R.id.hideAction -> {
                adapter.banner?.visibility = View.GONE
                adapter.nativeView?.visibility = View.GONE
            }
            R.id.emptyMediation -> adapter.scheduleReload()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter.banner?.let {
            // The banner outlives this view and is added again to a new container in
            // onViewCreated. A view with a parent can't be added elsewhere, so it must be detached
            // here.
            val parent = it.parent as ViewGroup
            parent.removeView(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground schedules a list reload and refreshes the reported status.
        adapter.scheduleReload()
        eventListener.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup actions buttons
        view.findViewById<Button>(R.id.loadAction).setOnClickListener(this)
        view.findViewById<Button>(R.id.showAction).setOnClickListener(this)

        // Throws ClassCastException unless the host is CASTestActivity.
        val activity: CASTestActivity = requireActivity() as CASTestActivity
        // Setup empty mediation view
        val emptyView = view.findViewById<Button>(R.id.emptyMediation)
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
        val activity2 = requireContext()
        val value = adapter.format.value
        // Fullscreen formats report status in controlsContainer. Ad-view and native formats set up
        // the reporter in bannerContainer below.
        if (!adapter.format.isAdView && value != 4) {
            val containerView = view.findViewById<ViewGroup>(R.id.controlsContainer)
            eventListener.setup(activity2, containerView)
        }
        when (value) {
            0, 5, 6 -> {
                val adView = adapter.banner ?: CASBannerView(activity2, casId).also {
                    adapter.banner = it
                    // The banner stays hidden until Show is clicked.
                    it.visibility = View.GONE
                    it.setAdListener(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                }

                when (value) {
                    6 -> {
                        val metrics = activity2.resources.displayMetrics
                        // The width passes in dp, e.g. 1080 px at density 2.625 gives 411.
                        adView.size = AdSize.getInlineBanner((metrics.widthPixels / metrics.density).toInt(), 32)
                    }
                    5 -> {
                        adView.size = AdSize.MEDIUM_RECTANGLE
                    }
                }

                view.findViewById<LinearLayout>(R.id.bannerContainer)?.let {
                    eventListener.setup(activity2, it)
                    it.addView(adView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                view.findViewById<Button>(R.id.hideAction)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(this@AdTestFragment)
                }
                if (value == 0) {
                    view.findViewById<Spinner>(R.id.bannerSize)?.run {
                        visibility = View.VISIBLE
                        val sizeAdapter = BannerSizeAdapter(activity2, adView)
                        adapter = sizeAdapter
                        // The spinner starts on the banner's current size, and the listener is
                        // attached only after that selection.
                        setSelection(sizeAdapter.sizeIndex, true)
                        onItemSelectedListener = sizeAdapter
                    }
                }
            }
            1 -> {
                adapter.interstitial ?: CASInterstitial(activity2, casId).also {
                    it.setContentCallback(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                    adapter.interstitial = it
                }
            }
            2 -> {
                adapter.rewarded ?: CASRewarded(activity2, casId).also {
                    it.setContentCallback(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                    it.setExtraFillInterstitialAdEnabled(true)
                    adapter.rewarded = it
                }
            }
            3 -> {
                adapter.appOpen ?: CASAppOpen(activity2, casId).also {
                    it.setContentCallback(eventListener)
                    it.setOnImpressionListener(eventListener)
                    it.setAutoloadEnabled(autoloadEnabled)
                    adapter.appOpen = it
                }
            }
            4 -> {
                view.findViewById<LinearLayout>(R.id.bannerContainer)
                    ?.let { eventListener.setup(activity2, it) }
                view.findViewById<Button>(R.id.hideAction)?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(this@AdTestFragment)
                }
                // The loader is created once and kept while the adapter holds it. Only the
                // impression listener is set again on each view build.
                if (adapter.nativeLoader == null) {
                    adapter.nativeLoader = CASNativeLoader(activity2, casId, createNativeCallback(activity2))
                }
                adapter.nativeLoader?.setOnImpressionListener(eventListener)
                adapter.nativeView?.run {
                    (parent as? ViewGroup)?.removeView(this)
                    view.findViewById<LinearLayout>(R.id.bannerContainer).addView(this)
                }
            }
        }
    }

    fun isAutoloadEnabled(): Boolean = autoloadEnabled

    /**
     * This destroys the adapter's ads. onViewCreated creates new ones only where the adapter holds
     * none.
     */
    fun reloadAds() {
        adapter.destroyAds()
    }

    /**
     * The stored flag also applies to ads created later in onViewCreated.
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

                // The previous content is destroyed before it is replaced, so only the latest
                // NativeAdContent is kept.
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
                    view?.findViewById<LinearLayout>(R.id.bannerContainer)?.addView(adapter.nativeView)
                } else {
                    adapter.nativeView?.bindAdContent(nativeAd)
                }
            }

            override fun onNativeAdClicked(nativeAd: NativeAdContent, info: AdContentInfo) {
                eventListener.onAdClicked(info)
            }

            override fun onNativeAdFailedToShow(nativeAd: NativeAdContent, error: AdError) {
                eventListener.onAdFailedToShow(AdFormat.NATIVE, error)
            }

            override fun onNativeAdFailedToLoad(error: AdError) {
                eventListener.onAdFailedToLoad(AdFormat.NATIVE, error)
            }
        }
    }
}
