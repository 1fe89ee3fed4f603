/*
 * Checks the suite's general page: the labels it fills from the intent and from the SDK, the row
 * of buttons that opens each format page, and the switches and fields that write straight into
 * CAS.settings. CAS.settings is one object shared by all the tests. The switch test therefore
 * flips each value from whatever it currently holds instead of assuming a default. Navigation is
 * checked both before and after a recreate, so a general page restored by Android must still open
 * format pages.
 */
package com.velvovik.testsuit

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.cleversolutions.ads.android.CAS
import com.velvovik.sdk.AdFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneralPageTest {

    @Test
    fun openShowsIdVersionAndButtons() {
        val activity = openSuite("general-id")
        assertEquals("general-id", activity.findViewById<TextView>(R.id.labelCASID).text)
        assertEquals(CAS.getSDKVersion(), activity.findViewById<TextView>(R.id.labelCASVersion).text)
        val buttons = activity.findViewById<android.view.ViewGroup>(R.id.fragmentButtons)
        val labels = (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text }
        // The buttons follow activity.formats in order, with Consent Flow last. Eight labels means
        // seven formats.
        assertEquals(activity.formats.map { it.label } + "Consent Flow", labels)
        assertEquals(8, labels.size)
    }

    @Test
    fun switchesWriteSettings() {
        val activity = openSuite("switch-id")
        val debug = activity.findViewById<SwitchCompat>(R.id.switchDebugMode)
        val mute = activity.findViewById<SwitchCompat>(R.id.switchMute)
        // Setting isChecked fires the change listener at once, so the setting matches without an
        // idle.
        debug.isChecked = !CAS.settings.debugMode
        assertEquals(debug.isChecked, CAS.settings.debugMode)
        mute.isChecked = !CAS.settings.mutedAdSounds
        assertEquals(mute.isChecked, CAS.settings.mutedAdSounds)
    }

    @Test
    fun intervalFieldsTakeWholeNumbersOnly() {
        val activity = openSuite("interval-id")
        val refresh = activity.findViewById<EditText>(R.id.editBannerRefresh)
        val inter = activity.findViewById<EditText>(R.id.editInterInterval)
        refresh.setText("45")
        inter.setText("12")
        assertEquals(45, CAS.settings.bannerRefreshInterval)
        assertEquals(12, CAS.settings.interstitialInterval)
        // Both an empty text and "1a" fail to parse as whole numbers, so the settings keep 45 and
        // 12.
        for (text in listOf("", "1a")) {
            refresh.setText(text)
            inter.setText(text)
            assertEquals(45, CAS.settings.bannerRefreshInterval)
            assertEquals(12, CAS.settings.interstitialInterval)
        }
    }

    @Test
    fun autoloadSwitchReachesEveryPage() {
        val activity = openSuite("autoload-id")
        addUnit("autoload-id", AdFormat.INTERSTITIAL, false, "a", 1.0)
        activity.findViewById<SwitchCompat>(R.id.switchAutoload).isChecked = true
        // activity.fragments holds one page per format, and the switch turns autoload on for every
        // one of them.
        assertTrue(activity.fragments.all { it!!.isAutoloadEnabled() })
        // An ad made later, when its page opens, loads by itself.
        activity.clickButton("Interstitial")
        assertTrue(activity.findViewById<TextView>(R.id.infoView).text.startsWith("Sourcea"))
        activity.findViewById<SwitchCompat>(R.id.switchAutoload).isChecked = false
        assertFalse(activity.fragments.any { it!!.isAutoloadEnabled() })
    }

    @Test
    fun formatButtonOpensPageAndBackReturns() {
        val controller = openSuiteController("nav-id")
        val activity = controller.get()
        activity.clickButton("Rewarded")
        // The opened page is the last fragment added. It is the same instance that
        // activity.fragments holds at the format's value.
        val page = activity.supportFragmentManager.fragments.last()
        assertEquals(activity.fragments[AdFormat.REWARDED.value], page)
        assertTrue(page.isVisible)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // single() checks that Back removed the format page and left only the general page.
        val general = activity.supportFragmentManager.fragments.single()
        assertTrue(general is GeneralFragment && general.isVisible)

        // After a rotation rebuilds the activity, its restored general page opens pages too.
        controller.recreate()
        // After recreate, controller.get() returns the new activity.
        controller.get().clickButton("Rewarded")
        assertTrue(controller.get().fragments[AdFormat.REWARDED.value]!!.isVisible)
    }
}
