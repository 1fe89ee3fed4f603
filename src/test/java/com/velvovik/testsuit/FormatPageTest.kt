/*
 * Drives each format page of the suite through Robolectric. Units are registered with addUnit, the
 * suite is opened with openSuite, and a page is opened from its general-page button. The test then
 * clicks the page's Load, Show and Hide actions. Results are read back from several places: the
 * letter indicators, whose background colour turns green or red; the info text; the unit list
 * rows; and the banner container. Every click helper idles the main looper, so callbacks posted by
 * the SDK have run before the asserts. Each test uses its own CAS ID, so units added by one test
 * do not appear on another test's pages.
 */
package com.velvovik.testsuit

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.nativead.CASNativeView
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FormatPageTest {
    private val green = Color.parseColor("#4CAF50")
    private val red = Color.parseColor("#F44336")

    /**
     * Finds the indicator by its one-letter text and reads the solid colour of its
     * GradientDrawable. The !! fails if no view shows that letter.
     */
    private fun CASTestActivity.indicator(letter: String) =
        (window.decorView.findText(letter)!!.background as GradientDrawable).color!!.defaultColor

    private fun CASTestActivity.info() = findViewById<TextView>(R.id.infoView).text.toString()

    /**
     * findViewHolderForAdapterPosition returns a holder only for rows that are laid out, so the !!
     * fails for a row that is off screen or not yet bound.
     */
    private fun CASTestActivity.row(position: Int) =
        findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.color() = (background as ColorDrawable).color

    private fun CASTestActivity.adapter() = findViewById<RecyclerView>(R.id.list).adapter as UnitListAdapter

    /** Clicks the placeholder of the shown screen ad, then its Close button. */
    private fun clickAndCloseScreenAd(source: String) {
        // ScreenController.show opens a Dialog, so the latest dialog Robolectric saw is the shown
        // ad. The final idle lets the dismiss listener, which Android delivers through the main
        // looper, run before the caller asserts.
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        decor.findText(source)!!.performClick()
        (decor.findText("Close") as Button).performClick()
        idle()
    }

    @Test
    fun unitListShowsHeadersRowsAndEmptyButton() {
        addUnit("list-id", AdFormat.INTERSTITIAL, true, "a", 1.5)
        // Unit b is a waterfall unit at 0.5, and it carries a Timeout error that its row prints.
        addUnit("list-id", AdFormat.INTERSTITIAL, false, "b", 0.5, error = "Timeout")
        val activity = openSuite("list-id")
        activity.clickButton("Interstitial")
        assertEquals("Bidding AdUnits", activity.row(0).text(R.id.content))
        // Row 0 is the Bidding header, so the first unit is row 1. Its bid prints with four
        // decimals: 1.5 becomes $1.5000.
        assertEquals("1. a Pending - Bid:$1.5000", activity.row(1).text(R.id.content))
        // The description joins the source name, the version and the error text. A unit with no
        // error therefore ends in a blank.
        assertEquals("Sourcea - v1.0 ", activity.row(1).text(R.id.description))
        assertEquals(Color.rgb(179, 229, 255), activity.row(1).color())
        assertEquals("Waterfall AdUnits", activity.row(2).text(R.id.content))
        assertEquals("Sourceb - v1.0 Timeout", activity.row(3).text(R.id.description))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyMediation).visibility)

        // A format without units shows the button, and its click reloads the list.
        activity.onBackPressedDispatcher.onBackPressed()
        // Back pops the Interstitial page first, because the format buttons sit on the general
        // page.
        activity.clickButton("MREC")
        val empty = activity.findViewById<Button>(R.id.emptyMediation)
        assertEquals(View.VISIBLE, empty.visibility)
        addUnit("list-id", AdFormat.MEDIUM_RECTANGLE, false, "m", 2.0)
        // The empty button reloads from the registry, which now holds m. Unit m shows at row 2, so
        // two header rows come before it even though no bidding unit exists.
        activity.click(R.id.emptyMediation)
        assertEquals(View.GONE, empty.visibility)
        assertEquals("1. m Pending - Bid:$2.0000", activity.row(2).text(R.id.content))

        // A reload off the main thread changes the rows only with the main thread's notice.
        addUnit("list-id", AdFormat.MEDIUM_RECTANGLE, false, "n", 1.0)
        val adapter = activity.adapter()
        // loadUnits runs on a worker thread, but the adapter keeps 3 items (two headers plus m)
        // until idle runs the main-thread update. After that update it has 4, with n added.
        Thread { adapter.loadUnits() }.apply { start(); join() }
        assertEquals(3, adapter.itemCount)
        idle()
        assertEquals(4, adapter.itemCount)
    }

    @Test
    fun rowClickTogglesIgnoreMode() {
        val unit = addUnit("ignore-id", AdFormat.REWARDED, true, "a", 1.0)
        val activity = openSuite("ignore-id")
        activity.clickButton("Rewarded")
        activity.row(1).performClick()
        // The click sets the unit's status field to 16, and the row shows Ignored in orange. A
        // second click restores Pending.
        assertEquals(16, unit.status)
        assertEquals("1. a Ignored - Bid:$1.0000", activity.row(1).text(R.id.content))
        assertEquals(Color.rgb(255, 224, 178), activity.row(1).color())
        // An ignored unit takes no part in loading.
        activity.click(R.id.loadAction)
        // The only unit is ignored, so the load finds nothing and the info reads No Fill.
        assertEquals("No Fill", activity.info())
        activity.row(1).performClick()
        assertEquals("1. a Pending - Bid:$1.0000", activity.row(1).text(R.id.content))
    }

    @Test
    fun interstitialLoadsShowsAndRedrawsUnitRows() {
        addUnit("inter-id", AdFormat.INTERSTITIAL, true, "a", 1.5)
        addUnit("inter-id", AdFormat.INTERSTITIAL, true, "b", 3.0, error = "Timeout")
        addUnit("inter-id", AdFormat.INTERSTITIAL, false, "c", 1.0)
        val activity = openSuite("inter-id")
        activity.clickButton("Interstitial")
        activity.click(R.id.loadAction)
        assertEquals(green, activity.indicator("L"))
        // Source a wins although b bids 3.0; b carries the Timeout error. The precise value
        // matches a CPM of 1.5 divided by 1000, which gives 0.0015.
        assertEquals("Sourcea (precise: $0.0015) Id: creativea", activity.info())
        // The SDK's unit events redraw their rows.
        assertEquals("1. a In Use - Bid:$1.5000", activity.row(1).text(R.id.content))
        assertEquals(Color.rgb(165, 214, 167), activity.row(1).color())
        assertEquals(Color.rgb(239, 154, 154), activity.row(2).color())
        // Row order: 0 is the Bidding header, 1 is a, 2 is b, 3 is the Waterfall header and 4 is
        // c.
        assertEquals("1. c Pending - Bid:$1.0000", activity.row(4).text(R.id.content))

        activity.click(R.id.showAction)
        assertEquals(green, activity.indicator("S"))
        assertEquals(green, activity.indicator("I"))
        clickAndCloseScreenAd("Sourcea")
        assertEquals(green, activity.indicator("C"))
        assertEquals(green, activity.indicator("D"))
        // ScreenController.show clears contentInfo before it opens the dialog. With autoload off,
        // the page reports Not loaded after the dismiss.
        assertEquals("Not loaded", activity.info())

        // Nothing is loaded now: the show fails.
        activity.click(R.id.showAction)
        // Show with no content reports onAdFailedToShow, which turns S red. D keeps its green from
        // the earlier dismiss.
        assertEquals(red, activity.indicator("S"))
        assertEquals(green, activity.indicator("D"))
    }

    @Test
    fun rewardedAndAppOpenShowTheirAds() {
        val activity = openSuite("screen-id")
        for (format in listOf(AdFormat.REWARDED, AdFormat.APP_OPEN)) {
            // Each loop adds a waterfall unit named after the format. Its placeholder therefore
            // reads SourceREWARDED or SourceAPP_OPEN.
            addUnit("screen-id", format, false, format.name, 1.0)
            activity.clickButton(format.label)
            activity.click(R.id.loadAction)
            activity.click(R.id.showAction)
            assertEquals(green, activity.indicator("S"))
            assertEquals(green, activity.indicator("I"))
            clickAndCloseScreenAd("Source${format.name}")
            assertEquals(green, activity.indicator("D"))
            if (format == AdFormat.REWARDED) assertEquals(green, activity.indicator("R"))
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
    }

    @Test
    fun loadWithNoFillTurnsLoadRed() {
        val activity = openSuite("nofill-id")
        // nofill-id has no units, so every format's load fails. Back plus idle returns to the
        // general page before the next button is clicked.
        for (label in listOf("Interstitial", "Banner", "Native")) {
            activity.clickButton(label)
            activity.click(R.id.loadAction)
            assertEquals(red, activity.indicator("L"))
            assertEquals("No Fill", activity.info())
            activity.onBackPressedDispatcher.onBackPressed()
            idle()
        }
    }

    @Test
    fun bannerLoadsShowsHidesAndResizes() {
        addUnit("banner-id", AdFormat.BANNER, false, "a", 1.0)
        val activity = openSuite("banner-id")
        activity.clickButton("Banner")
        val container = activity.findViewById<LinearLayout>(R.id.bannerContainer)
        val banner = container.getChildAt(0) as CASBannerView
        activity.click(R.id.loadAction)
        assertEquals(green, activity.indicator("L"))
        assertEquals("Sourcea (precise: $0.001) Id: creativea", activity.info())
        val density = activity.resources.displayMetrics.density
        // showPlaceholder sizes the child from AdSize.BANNER's 50 dp times the screen density.
        assertEquals((50 * density).toInt(), banner.getChildAt(0).layoutParams.height)

        activity.click(R.id.showAction)
        // CASBannerView.setVisibility reports the impression, but only once per loaded ad.
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(green, activity.indicator("I"))
        banner.getChildAt(0).performClick()
        assertEquals(green, activity.indicator("C"))
        activity.click(R.id.hideAction)
        assertEquals(View.GONE, banner.visibility)

        val spinner = activity.findViewById<Spinner>(R.id.bannerSize)
        // Spinner selections are delivered through the main looper, so idle must run before the
        // size is read. Entry 1 is LEADERBOARD, and entry 2 is an adaptive size.
        spinner.setSelection(1)
        idle()
        assertEquals(AdSize.LEADERBOARD, banner.size)
        spinner.setSelection(2)
        idle()
        assertTrue(banner.size.isAdaptive)
        // The page selects the entry of the banner's size when it opens again.
        assertEquals(2, (spinner.adapter as BannerSizeAdapter).sizeIndex)
    }

    @Test
    fun nativeLoadCreatesAndRebindsItsView() {
        addUnit("native-id", AdFormat.NATIVE, false, "n", 1.0)
        val activity = openSuite("native-id")
        activity.clickButton("Native")
        val container = activity.findViewById<LinearLayout>(R.id.bannerContainer)
        activity.click(R.id.loadAction)
        val view = container.getChildAt(0) as CASNativeView
        assertTrue(view.findText("Sourcen") != null)
        assertEquals(green, activity.indicator("I"))
        activity.click(R.id.loadAction)
        // A second load rebinds the same CASNativeView instead of adding another one.
        assertSame(view, container.getChildAt(0))
        assertEquals(1, container.childCount)
        activity.click(R.id.hideAction)
        assertEquals(View.GONE, view.visibility)
        activity.click(R.id.showAction)
        assertEquals(View.VISIBLE, view.visibility)

        // A page that closes and opens again before its first ad arrives shows that ad.
        val reopened = openSuite("native-id")
        reopened.clickButton("Native")
        // performClick runs without idle, so the load's callback is still pending when Back closes
        // the page.
        reopened.findViewById<View>(R.id.loadAction).performClick()
        reopened.onBackPressedDispatcher.onBackPressed()
        reopened.supportFragmentManager.executePendingTransactions()
        // showFragment reopens the native page by its format value. Each
        // executePendingTransactions makes the fragment change happen at once, and the idle that
        // follows delivers the ad that was waiting.
        reopened.showFragment(AdFormat.NATIVE.value)
        reopened.supportFragmentManager.executePendingTransactions()
        idle()
        assertTrue(reopened.findViewById<LinearLayout>(R.id.bannerContainer).getChildAt(0) is CASNativeView)
    }

    @Test
    fun closingTheSuiteDestroysItsAds() {
        addUnit("destroy-id", AdFormat.INTERSTITIAL, false, "i", 1.0)
        addUnit("destroy-id", AdFormat.BANNER, false, "b", 1.0)
        val controller = openSuiteController("destroy-id")
        val activity = controller.get()
        activity.clickButton("Interstitial")
        activity.click(R.id.loadAction)
        // The adapter keeps the loaded ad objects, and they are taken before the activity is
        // destroyed.
        val interstitial = activity.adapter().interstitial!!
        activity.onBackPressedDispatcher.onBackPressed()
        activity.clickButton("Banner")
        activity.click(R.id.loadAction)
        val banner = activity.adapter().banner!!
        val failedToShow = mutableListOf<AdFormat>()
        interstitial.setContentCallback(object : ScreenAdContentCallback() {
            override fun onAdFailedToShow(format: AdFormat, error: AdError) {
                failedToShow += format
            }
        })
        // Destroying the activity must destroy both ads: show then fails for lack of content, and
        // the banner's contentInfo is null.
        controller.destroy()
        // The loaded interstitial is gone.
        interstitial.show(activity)
        assertEquals(listOf(AdFormat.INTERSTITIAL), failedToShow)
        assertNull(banner.contentInfo)
    }
}
