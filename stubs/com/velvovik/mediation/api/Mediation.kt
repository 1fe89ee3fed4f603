// Plain stand-in for the ad SDK (an ad service, not rebuilt here): only the members that the
// test suit calls. No ad server answers here: the units that one would send are given with
// MediationAdFactory.addUnit.
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

class NetworkInfo(val identifier: String, val net: String, val lvl: Int = 0)

/**
 * status: 1 pending, 3 failed, 10 loading, 11 in use, 15 not supported, 16 ignored. A unit with
 * an error never fills.
 */
class MediationInternalEventUnit(
    val networkInfo: NetworkInfo,
    val sourceName: String,
    val versionInfo: String,
    val revenuePrecision: Int,
    val costPerMille: Double,
    val creativeId: String? = null,
    val error: AdError? = null
) {
    var status = 1
        internal set

    val isAdCached get() = status == 11

    fun toggleIgnoreMode() {
        status = if (status == 16) 1 else 16
    }
}

fun interface MediationInternalEventHandler {
    /** eventType: 1 for a bidding unit, 2 for a waterfall unit. */
    fun onEvent(unit: MediationInternalEventUnit, eventType: Int)
}

object MediationAdFactory {
    private class Units {
        val bidding = mutableListOf<MediationInternalEventUnit>()
        val waterfall = mutableListOf<MediationInternalEventUnit>()
        var handler: MediationInternalEventHandler? = null

        fun change(unit: MediationInternalEventUnit, status: Int) {
            unit.status = status
            handler?.onEvent(unit, if (unit in bidding) 1 else 2)
        }
    }

    private val units = HashMap<Pair<String, AdFormat>, Units>()

    private fun of(casId: String, format: AdFormat) = units.getOrPut(casId to format) { Units() }

    /** Gives the stand-in a unit, as an ad server would send it for this CAS ID and format. */
    fun addUnit(casId: String, format: AdFormat, bidding: Boolean, unit: MediationInternalEventUnit) {
        of(casId, format).run { if (bidding) this.bidding else waterfall }.add(unit)
    }

    fun getInternalEventsData(casId: String, format: AdFormat, bidding: Boolean): List<MediationInternalEventUnit>? =
        of(casId, format).run { if (bidding) this.bidding else waterfall }.toList()

    fun setInternalEventsHandler(casId: String, handler: MediationInternalEventHandler, format: AdFormat) {
        of(casId, format).handler = handler
    }

    /**
     * The loading routine of every ad: the units that are not ignored load, then the highest
     * costPerMille without an error wins. The result arrives on the main thread.
     */
    fun load(casId: String, format: AdFormat, result: (AdContentInfo?, AdError?) -> Unit) {
        val entry = of(casId, format)
        val active = (entry.bidding + entry.waterfall).filter { it.status != 16 }
        active.forEach { entry.change(it, 10) }
        CASHandler.post {
            val winner = active.filter { it.error == null }.maxByOrNull { it.costPerMille }
            for (unit in active) {
                entry.change(unit, if (unit === winner) 11 else if (unit.error != null) 3 else 1)
            }
            if (winner == null) result(null, AdError("No Fill"))
            else result(AdContentInfo(format, winner.sourceName, winner.revenuePrecision,
                winner.costPerMille / 1000, winner.creativeId), null)
        }
    }
}
