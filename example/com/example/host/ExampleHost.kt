// The example host: plays a host app under Robolectric (Android's stand-in here). It starts a
// plain Activity, gives the ad SDK stand-in a few units for its CAS ID, opens the suite and prints
// what the general page shows. Run it with: mvn -q -B -Pexample test
package com.example.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.api.NetworkInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.testsuit.TestSuit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun openTheSuite() {
        // The CAS ID keys the units that are registered below, and it keys the suite that opens
        // later.
        val casId = "demo.cas.id"
        // What an ad server would send for this CAS ID.
        for ((format, cpm) in listOf(AdFormat.BANNER to 1.2, AdFormat.INTERSTITIAL to 4.5)) {
            // Each unit is registered under casId as a bidding unit (the third argument is true)
            // with its paired CPM. The Banner page then lists a unit bidding 1.2, and the
            // Interstitial page lists a unit bidding 4.5.
            MediationAdFactory.addUnit(casId, format, true,
                MediationInternalEventUnit(NetworkInfo("${format.label} unit", "NetworkA"), "NetworkA", "1.0", 1, cpm))
        }

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Under Robolectric the activity that open asks for is not started, so the intent is read
        // back from the host's shadow.
        TestSuit.open(host, casId)
        // Start the activity that Android would start from the intent.
        val intent = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val suite = Class.forName(intent.component!!.className) as Class<Activity>
        // The class named by the intent's component is loaded by name and built with that same
        // intent, as Android would start it.
        val activity = Robolectric.buildActivity(suite, intent).setup().get()

        println("The general page of the suite:")
        printTexts(activity.window.decorView)
    }

    /**
     * Walks the view tree depth first and prints each TextView that has text. CompoundButtons,
     * such as switches, get their checked state added. A view that is not shown is skipped
     * together with all its children.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) {
            val state = if (view is CompoundButton) (if (view.isChecked) " [on]" else " [off]") else ""
            println("  ${view.text}$state")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
