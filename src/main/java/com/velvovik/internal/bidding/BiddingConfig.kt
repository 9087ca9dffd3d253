/*
 * request stores the unit and asks it to bid with the stored context and ad size. It then arms a
 * timeout that fails whichever unit is current at firing with "Timeout". cancel forgets the unit
 * and disarms that timeout.
 */
package com.velvovik.internal.bidding

import android.content.Context
import android.util.Size
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler

// The one bid request in flight
internal class BiddingConfig(
    private val context: Context,
    private val adSize: Size?
) {

    private var unit: BiddingUnit? = null
    private val timeoutTask = Runnable { unit?.onBidRequestFailed("Timeout") }

    fun request(unit: BiddingUnit, timeout: Long) {
        this.unit = unit
        unit.bid(BidRequest(context, adSize))
        // No timeout is armed when bid already cleared or swapped the unit before returning.
        if (this.unit === unit) CASHandler.postDelayed(timeoutTask, timeout)
    }

    fun isActive(): Boolean = unit != null

    fun isRequested(unit: BiddingUnit): Boolean = this.unit === unit

    fun cancel() {
        unit = null
        CASHandler.remove(timeoutTask)
    }

}
