/*
 * Draws one unit row or section header for UnitListAdapter. Unit rows get a two-line text summary
 * and a background colour chosen from the unit's status. bind stores the unit and its index before
 * drawing. A click toggles the unit's ignore mode and redraws the same row in place with the
 * stored index, without going through the adapter. Header rows only receive setTitle and keep unit
 * null, so clicks on them do nothing.
 */
package com.velvovik.testsuit

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvovik.mediation.api.MediationInternalEventUnit

class UnitViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
    private val titleView: TextView = view.findViewById(R.id.content)
    private val detailView: TextView = view.findViewById(R.id.description)
    private var unit: MediationInternalEventUnit? = null
    /**
     * This is the index within the unit's own list, so numbering restarts at 1 in each section.
     */
    private var listPosition = 0

    init {
        view.setOnClickListener(this)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    override fun onClick(view: View?) {
        unit?.let {
            it.toggleIgnoreMode()
            bindUnit(listPosition, it)
        }
    }

    override fun toString(): String {
        return super.toString() + " '" + titleView.text + "'"
    }

    fun bind(items: List<MediationInternalEventUnit>, listPosition: Int) {
        val data = items[listPosition]
        unit = data
        this.listPosition = listPosition
        bindUnit(listPosition, data)
    }

    private fun bindUnit(position: Int, unit: MediationInternalEventUnit) {
        // statusColor reads the stored unit field rather than the parameter, so that field must be
        // set first, as bind does.
        itemView.setBackgroundColor(statusColor())
        val builder = StringBuilder()
        // Index 0 is shown as 1.
        builder.append(position + 1).append(". ").append(unit.networkInfo.identifier)

        val status = statusText(unit)
        if (status.isNotEmpty()) {
            builder.append(" ").append(status)
        }

        builder.append(" - ")
        // Precision values other than 1, 2 or 3 print the cost with no label. The cost always
        // shows four decimals, so 0.5 appears as 0.5000.
        when (unit.revenuePrecision) {
            1 -> builder.append("Bid:$")
            2 -> builder.append("Floor:$")
            3 -> builder.append("Est:$")
        }
        builder.append(String.format("%.4f", unit.costPerMille))
        titleView.text = builder.toString()

        builder.clear()
        // The source name appears only when it differs from the network's net value.
        if (unit.networkInfo.net != unit.sourceName) {
            builder.append(unit.sourceName).append(" - ")
        }
        builder.append('v').append(unit.versionInfo)
        if (unit.networkInfo.lvl != 0) {
            builder.append(" lvl").append(unit.networkInfo.lvl)
        }
        // When there is no error, only a trailing space is added.
        builder.append(' ').append(unit.error?.message.orEmpty())
        detailView.text = builder.toString()
    }

    private fun statusText(unit: MediationInternalEventUnit): String {
        return when (unit.status) {
            10 -> "Loading"
            1 -> "Pending"
            11 -> "In Use"
            16 -> "Ignored"
            15 -> "Not supported"
            else -> ""
        }
    }

    private fun statusColor(): Int {
        // A holder with no unit gets the same colour as status 1.
        val unit = unit ?: return Color.rgb(179, 229, 255)
        when {
            unit.status == 1 -> {
                return Color.rgb(179, 229, 255)
            }
            unit.status == 10 -> {
                return Color.rgb(229, 179, 255)
            }
            // The checks run in order, so statuses 1 and 10 take priority over a cached ad. Any
            // remaining status below 15 gets the next colour, and 15 and above share the last one.
            unit.status == 11 || unit.isAdCached -> {
                return Color.rgb(165, 214, 167)
            }
            unit.status < 15 -> {
                return Color.rgb(239, 154, 154)
            }
            else -> {
                return Color.rgb(255, 224, 178)
            }
        }
    }
}
