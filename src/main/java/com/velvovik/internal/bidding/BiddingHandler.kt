/*
 * Holds the bidding units of one ad format and runs rounds over them. request posts one
 * BiddingRunner to the main handler and does nothing while a runner is set. onFlowFinished clears
 * the runner and names the cached unit with the highest cpm as winner, leaving null when nothing
 * is cached.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Size
import com.velvovik.mediation.MediationManager
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler

internal class BiddingHandler(
    private val tag: String,
    val adSize: Size?,
    private val units: Array<BiddingUnit>,
    private val mediation: MediationManager
) : Comparator<BiddingUnit> {

    var runner: BiddingRunner? = null
    var winner: BiddingUnit? = null

    fun biddingUnits(): Array<BiddingUnit> = units

    fun logTag(): String = tag

    fun mediation(): MediationManager = mediation

    /**
     * Sorts by lastPrice from high to low: 4.0 comes before 2.5, because 2.5.compareTo(4.0) is
     * negative.
     */
    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int = o2.lastPrice.compareTo(o1.lastPrice)

    fun request(context: Context) {
        if (runner != null) return
        val runner = BiddingRunner(this, context)
        this.runner = runner
        CASHandler.post(runner)
    }

    fun onUnitRequested(unit: BiddingUnit) {
        if (winner == unit) winner = null
    }

    fun onFlowFinished(runner: BiddingRunner) {
        runner.clearManager()
        this.runner = null
        val cached = units.filter { it.isAdCached() }
        val winner = cached.maxByOrNull { it.cpm }
        this.winner = winner
        if (winner == null) return
        for (unit in cached) {
            // Reason 0 goes to the winner and 102 to every other cached unit, and all notices
            // carry the winner's cpm and demandSource. On a tie, maxByOrNull keeps the first unit
            // in array order.
            unit.sendNotice(AuctionNotice(if (unit == winner) 0 else 102, winner.cpm, winner.demandSource))
        }
    }

}
