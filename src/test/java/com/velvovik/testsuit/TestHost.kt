/*
 * Shared helpers for the suite's tests. They open the suite as a host app would, find views by
 * their text, click and then drain the main looper, and register mediation units. Every click
 * helper runs idle afterwards, so callbacks posted to the main looper have run before a test
 * asserts.
 */
package com.velvovik.testsuit

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationInternalEventUnit
import com.velvovik.mediation.api.NetworkInfo
import com.velvovik.sdk.AdFormat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens the suite as a host app does, and starts the activity that its intent names. */
internal fun openSuiteController(casId: String): ActivityController<CASTestActivity> {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    TestSuit.open(host, casId)
    val intent = shadowOf(host).nextStartedActivity
    // setup takes the activity through create, start and resume.
    return Robolectric.buildActivity(CASTestActivity::class.java, intent).setup()
}

internal fun openSuite(casId: String): CASTestActivity = openSuiteController(casId).get()

/** The first TextView under this view that shows the text. */
internal fun View.findText(text: String): TextView? = when {
    this is TextView && this.text.toString() == text -> this
    // The search is depth first: children are tried in order, and the first match in any subtree
    // wins.
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Clicks the general page's button that has this text. */
internal fun CASTestActivity.clickButton(text: String) {
    val buttons = findViewById<ViewGroup>(R.id.fragmentButtons)
    (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }
        .first { it.text == text }.performClick()
    idle()
}

internal fun CASTestActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/**
 * Builds a unit whose network name is "Net"+id, whose source is "Source"+id and whose creative is
 * "creative"+id. A unit with id a therefore shows Sourcea and creativea. A non-null error is
 * wrapped in an AdError.
 */
internal fun addUnit(
    casId: String, format: AdFormat, bidding: Boolean, id: String, cpm: Double,
    error: String? = null
) = MediationInternalEventUnit(NetworkInfo(id, "Net$id", 0), "Source$id", "1.0", 1, cpm,
    "creative$id", error?.let { com.cleversolutions.ads.AdError(it) })
    .also { MediationAdFactory.addUnit(casId, format, bidding, it) }
