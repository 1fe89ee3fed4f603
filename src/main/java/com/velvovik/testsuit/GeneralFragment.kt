/*
 * Builds the test suite's main screen: one button per ad format listed by the hosting
 * CASTestActivity, a consent button, labels for the CAS id and SDK version, and controls bound to
 * the global CAS.settings. Format buttons carry their format value in the view tag, and onClick
 * passes that tag to the activity's showFragment. The switches and the two interval fields write
 * straight into CAS.settings as the user edits them. The autoload switch instead applies its value
 * to every fragment the activity holds. The fragment must be attached to a CASTestActivity,
 * because both onClick and onViewCreated cast the activity to it.
 */
package com.velvovik.testsuit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS

/**
 * One instance is the click listener for all generated buttons and the checked listener for the
 * debug and mute switches.
 */
class GeneralFragment : Fragment(R.layout.cas_testsuit_fragment_general), CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    override fun onClick(v: View?) {
        // Views without an Int tag are ignored, so only the buttons built in onViewCreated react.
        val tag = v?.tag as? Int ?: return
        // Tag 20 marks the Consent Flow button, other tags are ad format values
        if (tag == 20) {
            ConsentFlow()
                .withUIContext(requireActivity())
                .withDismissListener { logConsentClosed(it) }
                .show()
            return
        }
        (activity as CASTestActivity).showFragment(tag)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val container = view.findViewById<ViewGroup>(R.id.fragmentButtons)

        val activity = activity as CASTestActivity
        // Buttons are appended in the order of activity.formats, and each is tagged with its
        // format value for onClick.
        for (type in activity.formats) {
            container.addView(AppCompatButton(container.context).apply {
                text = type.label
                tag = type.value
                setOnClickListener(this@GeneralFragment)
            })
        }

        container.addView(AppCompatButton(container.context).apply {
            text = "Consent Flow"
            tag = 20
            setOnClickListener(this@GeneralFragment)
        })

        // The safe calls let the layout leave out any of these views without failing.
        view.findViewById<TextView>(R.id.labelCASID)?.text = activity.casId
        view.findViewById<TextView>(R.id.labelCASVersion)?.text = CAS.getSDKVersion()

        view.findViewById<SwitchCompat>(R.id.switchDebugMode)?.apply {
            isChecked = CAS.settings.debugMode
            setOnCheckedChangeListener(this@GeneralFragment)
        }
        view.findViewById<SwitchCompat>(R.id.switchMute)?.apply {
            isChecked = CAS.settings.mutedAdSounds
            setOnCheckedChangeListener(this@GeneralFragment)
        }
        // The switch starts on if at least one non-null fragment reports autoload enabled.
        // Toggling it sets the same value on every non-null fragment, so a mixed state becomes
        // uniform.
        view.findViewById<SwitchCompat>(R.id.switchAutoload)?.let {
            it.isChecked = activity.fragments.any { fragment -> fragment != null && fragment.isAutoloadEnabled() }
            it.setOnCheckedChangeListener { _, isChecked ->
                for (fragment in activity.fragments) {
                    fragment?.setAutoloadEnabled(isChecked)
                }
            }
        }
        // Each field is first filled with the current setting, and the watcher then writes every
        // parsable edit back.
        view.findViewById<EditText>(R.id.editBannerRefresh)?.let {
            it.setText(CAS.settings.bannerRefreshInterval.toString())
            it.addTextChangedListener(IntervalWatcher(it, false))
        }
        view.findViewById<EditText>(R.id.editInterInterval)?.let {
            it.setText(CAS.settings.interstitialInterval.toString())
            it.addTextChangedListener(IntervalWatcher(it, true))
        }
    }

    /**
     * Only the debug and mute switches reach this listener, because the autoload switch has its
     * own lambda listener.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.switchDebugMode) {
            CAS.settings.debugMode = isChecked
        } else if (buttonView.id == R.id.switchMute) {
            CAS.settings.mutedAdSounds = isChecked
        }
    }

    /**
     * Writes the edited number into the interstitial interval when isInterstitial is true, and
     * otherwise into the banner refresh interval.
     */
    private class IntervalWatcher(
        private val view: EditText,
        private val isInterstitial: Boolean
    ) : TextWatcher {

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        }

        /**
         * The text is read from the bound EditText rather than from the editable argument. Empty
         * or non-numeric input, such as 5s, throws in toInt and the exception is swallowed, so the
         * previous setting stays in place.
         */
        override fun afterTextChanged(editable: Editable?) {
            try {
                val seconds = view.text.toString().toInt()
                if (isInterstitial) {
                    CAS.settings.interstitialInterval = seconds
                } else {
                    CAS.settings.bannerRefreshInterval = seconds
                }
            } catch (t: Throwable) {
            }
        }
    }

    companion object {

        /**
         * Receives the status passed to the consent dismiss listener and only logs it under the
         * CAS.AI tag.
         */
        private fun logConsentClosed(status: Int) {
            Log.d("CAS.AI", "Test suit consent flow closed with status $status")
        }
    }
}
