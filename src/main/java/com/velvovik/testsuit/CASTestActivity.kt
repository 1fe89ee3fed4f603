/*
 * Hosts the test screens: a general page shown first and one AdTestFragment per listed format, all
 * placed in a single FrameLayout created in code. The casId arrives as the "casid" intent extra
 * and is handed to every format fragment. showFragment swaps the general page for a format page on
 * the back stack.
 */
package com.velvovik.testsuit

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.velvovik.sdk.AdFormat

internal class CASTestActivity : AppCompatActivity() {

    val formats = arrayOf(
            AdFormat.BANNER,
            AdFormat.MEDIUM_RECTANGLE,
            AdFormat.INLINE_BANNER,
            AdFormat.INTERSTITIAL,
            AdFormat.REWARDED,
            AdFormat.APP_OPEN,
            AdFormat.NATIVE
    )

    /**
     * Indexed by AdFormat.value, so each listed format's value must fall within 0 to formats.size
     * - 1.
     */
    val fragments = arrayOfNulls<AdTestFragment>(formats.size)

    private lateinit var root: FrameLayout

    private lateinit var generalFragment: GeneralFragment

    var casId = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        casId = intent.getStringExtra("casid") ?: ""

        root = FrameLayout(this).apply {
            id = View.generateViewId()
            fitsSystemWindows = true
        }
        setContentView(root)
        supportActionBar?.hide()

        for (format in formats) {
            fragments[format.value] = AdTestFragment(format, casId)
        }

        // On recreation the fragment manager restores fragments that were already added, so adding
        // again would create a duplicate. The restored general page is kept, and root takes the id
        // of the container that it was added to.
        if (savedInstanceState == null) {
            generalFragment = GeneralFragment()
            supportFragmentManager.beginTransaction()
                    .add(root.id, generalFragment)
                    .commit()
        } else {
            generalFragment = supportFragmentManager.fragments.filterIsInstance<GeneralFragment>().first()
            root.id = generalFragment.id
        }
    }

    override fun onDestroy() {
        fragments.forEach { child ->
            child?.reloadAds()
        }
        super.onDestroy()
        Log.e("CAS.AI", "Test Activity destroy")
    }

    /**
     * Any selected menu item closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    fun showFragment(id: Int) {
        // The general page is hidden, not removed, and the transaction goes on the back stack, so
        // going back pops the format page and shows the general page again. This throws if no
        // fragment exists at that index.
        supportFragmentManager.beginTransaction()
                .hide(generalFragment)
                .add(root.id, fragments[id]!!)
                .addToBackStack(null)
                .commit()
    }
}
