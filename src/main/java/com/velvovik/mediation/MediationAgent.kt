/*
 * Base for a network ad load: subclasses start it in beginRequest and answer with onAdLoaded or
 * onAdFailedToLoad. Either result goes to the BiddingUnit set as listener, if there is one.
 */
package com.velvovik.mediation

import android.util.Log
import com.velvovik.mediation.bidding.BiddingUnit

abstract class MediationAgent(val placementId: String) {

    internal var listener: BiddingUnit? = null
    /**
     * Once onAdLoaded sets this, nothing here resets it, not even a later failure.
     */
    private var loaded = false

    fun isAdCached(): Boolean = loaded

    // Starts the load of the network, which answers with onAdLoaded or onAdFailedToLoad
    abstract fun beginRequest()

    protected fun onAdLoaded() {
        loaded = true
        listener?.onLoaded(this)
    }

    fun onAdFailedToLoad(message: String, code: Int) {
        listener?.onBidRequestFailed(message)
    }

    fun warning(message: String) {
        Log.w("CAS.AI", message)
    }

}
