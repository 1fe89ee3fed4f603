/*
 * Covers the ways into the suite and the SDK pieces the suite drives. These are the deprecated
 * open that takes a MediationManager, the consent dialog opened from the general page and logged
 * under the CAS.AI tag, and a CASAppOpen used on its own. Recorder collects the content callbacks
 * in order, so one assert can compare the whole sequence. The app-open test reads its options back
 * first, then loads, shows and closes the ad, and finally turns autoload on.
 */
package com.velvovik.testsuit

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import com.cleversolutions.ads.MediationManager
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SuiteStartTest {

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedOpenShowsTheManagersId() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The manager's managerID is what the page then shows as its CAS ID.
        TestSuit.open(host, object : MediationManager {
            override val managerID = "manager-id"
        })
        val intent = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(CASTestActivity::class.java, intent).setup().get()
        assertEquals("manager-id", activity.findViewById<TextView>(R.id.labelCASID).text)
    }

    @Test
    fun consentFlowLogsHowItClosed() {
        val activity = openSuite("consent-id")
        val choices = listOf<(AlertDialog) -> Unit>(
            { it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() },
            { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() },
            { it.cancel() }
        )
        // Agree, Disagree and a cancel give the statuses 1, 2 and 0, as ConsentFlow's dismiss
        // listener reports them.
        for ((status, choose) in listOf(1, 2, 0).zip(choices)) {
            // The log is cleared each round, so single() can demand exactly one CAS.AI entry for
            // that round.
            ShadowLog.clear()
            activity.clickButton("Consent Flow")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            choose(dialog)
            // Android delivers the dialog's dismiss listener through the main looper, so idle must
            // run before the log is read.
            idle()
            assertFalse(dialog.isShowing)
            assertEquals("Test suit consent flow closed with status $status",
                ShadowLog.getLogsForTag("CAS.AI").single().msg)
        }
    }

    private class Recorder : ScreenAdContentCallback() {
        val events = mutableListOf<String>()
        override fun onAdLoaded(info: AdContentInfo) { events += "loaded ${info.sourceName}" }
        override fun onAdShowed(info: AdContentInfo) { events += "showed" }
        override fun onAdDismissed(info: AdContentInfo) { events += "dismissed" }
    }

    @Test
    fun appOpenLoadsShowsAndDismisses() {
        addUnit("appopen-id", AdFormat.APP_OPEN, true, "o", 2.0)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recorder = Recorder()
        val impressions = mutableListOf<AdContentInfo>()
        val appOpen = CASAppOpen("appopen-id")
        appOpen.setContentCallback(recorder)
        appOpen.setOnImpressionListener { impressions += it }
        appOpen.setPlacement("start")
        appOpen.setAutoshowEnabled(true)
        assertSame(recorder, appOpen.getContentCallback())
        assertEquals("start", appOpen.getPlacement())
        assertTrue(appOpen.isAutoshowEnabled())

        assertFalse(appOpen.isLoaded)
        appOpen.load(activity)
        // The load's callback arrives through the main looper, so isLoaded turns true only after
        // idle.
        idle()
        assertTrue(appOpen.isLoaded)
        assertEquals("Sourceo", appOpen.getContentInfo()!!.sourceName)
        appOpen.show(activity)
        // ScreenController.show reports the impression at once, while the dialog is still open.
        assertEquals(1, impressions.size)
        (ShadowDialog.getLatestDialog().window!!.decorView.findText("Close") as Button).performClick()
        idle()
        // Showing uses up the ad, so nothing is loaded after the dismiss.
        assertFalse(appOpen.isLoaded)
        assertEquals(listOf("loaded Sourceo", "showed", "dismissed"), recorder.events)

        // With autoload on, it loads at once and again after each dismiss.
        appOpen.setAutoloadEnabled(true)
        idle()
        assertTrue(appOpen.isAutoloadEnabled() && appOpen.isLoaded)
        appOpen.destroy()
        assertFalse(appOpen.isLoaded)
    }
}
