package com.velvovik.mediation.bidding

import android.util.Log
import org.json.JSONObject

// reason: the OpenRTB loss reason, 0 when won; price and network: the winner's
class AuctionNotice(val reason: Int, val price: Double, val network: String) {

    fun isWon(): Boolean = reason == 0

    /**
     * A null error means the notice went through, and nothing is logged.
     */
    fun response(error: JSONObject?) {
        if (error != null) Log.w("CAS.AI", "Auction notice failed: $error")
    }

}
