// Stand-in for the Pangle SDK, an ad service that no registry here serves: init, load and
// the bidding notices, answering on the main looper. Prices per slot are set by the caller.
package com.bytedance.sdk.openadsdk.api

import android.os.Handler
import android.os.Looper

interface PAGClientBidding {
    fun win(price: Double)
    fun loss(price: Double, reason: String, winBidder: String)
}

// Keeps the notices it gets in PAGSdk.notices
class PAGAd(private val slotId: String, val mediaExtraInfo: Map<String, Any>) : PAGClientBidding {

    override fun win(price: Double) {
        PAGSdk.notices.add("$slotId win $price")
    }

    override fun loss(price: Double, reason: String, winBidder: String) {
        PAGSdk.notices.add("$slotId loss $price $reason $winBidder")
    }

}

object PAGSdk {

    private val handler = Handler(Looper.getMainLooper())
    private var initialized = false
    var initCalls = 0
        private set
    val slotPrices = HashMap<String, Double>()
    val notices = ArrayList<String>()

    fun init(callback: (error: String?) -> Unit) {
        initCalls++
        handler.post {
            initialized = true
            callback(null)
        }
    }

    fun loadAd(slotId: String, callback: (ad: PAGAd?, error: String?) -> Unit) {
        handler.post {
            if (!initialized) callback(null, "Pangle is not initialized")
            else callback(PAGAd(slotId, slotPrices[slotId]?.let { mapOf("price" to it) } ?: emptyMap()), null)
        }
    }

}
