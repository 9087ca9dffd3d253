/*
 * Base for one network placement bidding in a round. Subclasses implement bid and initAgent, and
 * the protected helpers record the agent, price and expiry. Progress goes to the owning handler's
 * runner, if any. A failure starts a retry penalty, and a lost notice drops the ad.
 */
package com.velvovik.mediation.bidding

import android.os.SystemClock
import com.velvovik.internal.bidding.BiddingHandler
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.sdk.base.CASHandler

abstract class BiddingUnit(
    type: Int,
    val networkInfo: MediationInfo,
    val placementId: String
) {

    /**
     * Clears the 8 bit, so type 9 becomes 1 and type 16 stays 16.
     */
    val type = type and 8.inv() // Without the native flag
    val network: String get() = networkInfo.network
    internal var manager: BiddingHandler? = null
    var agent: MediationAgent? = null
        private set
    var statusCode = 0 // 0 idle, 1 initializing, 2 loading
    var error = ""
    private var response: BidResponse? = null
    val cpm: Double get() = response?.price ?: 0.0
    /**
     * Unlike cpm, this survives disposeAd, so handler sorting and findNetworkECPM still see the
     * last price.
     */
    var lastPrice = 0.0
        private set
    var demandSource = networkInfo.network
    var priceAccuracy = 0
    private var penaltyUntil = 0L
    /**
     * Fires 10 minutes after setExpiredDelay. It drops the bid so isAdCached turns false, then
     * tells the runner.
     */
    private val expiredTask = Runnable {
        response = null
        manager?.runner?.onBidResponseStale(this)
    }

    abstract fun bid(request: BidRequest)

    abstract fun initAgent(): MediationAgent

    open fun isAdCached(): Boolean = response != null

    open fun onLoaded(agent: MediationAgent) {
        statusCode = 0
        manager?.runner?.onUnitFinished(this)
    }

    /**
     * A loss drops the ad and its expiry task. A win calls response with no error, which logs
     * nothing.
     */
    open fun sendNotice(notice: AuctionNotice) {
        if (notice.isWon()) notice.response(null)
        else disposeAd()
    }

    fun isRequestAllowed(): Boolean = SystemClock.elapsedRealtime() >= penaltyUntil

    /**
     * Blocks isRequestAllowed for delay ms. onBidRequestFailed passes 60000, which is one minute.
     */
    fun onRequestFailed(message: String, code: Int, delay: Long) {
        error = message
        statusCode = 0
        penaltyUntil = SystemClock.elapsedRealtime() + delay
    }

    fun onBidRequestFailed(message: String) {
        onRequestFailed(message, 0, 60 * 1000)
        manager?.runner?.onUnitFinished(this)
    }

    protected fun initAgentOnBidRequest(agent: MediationAgent) {
        disposeAd()
        this.agent = agent
        error = ""
        statusCode = 2
    }

    protected fun setSelfLoadListenerFor(agent: MediationAgent) {
        agent.listener = this
    }

    protected fun setBid(response: BidResponse) {
        this.response = response
        lastPrice = response.price
    }

    protected fun setExpiredDelay() {
        CASHandler.postDelayed(expiredTask, 10 * 60 * 1000)
    }

    protected fun disposeAd() {
        CASHandler.remove(expiredTask)
        response = null
        agent = null
    }

    /**
     * Takes the lastPrice of a unit in the same handler with this network and type. With no
     * manager or no match, the result is 0.0.
     */
    protected fun findNetworkECPM(network: String, type: Int): Double =
        manager?.biddingUnits()?.find { it.network == network && it.type == type }?.lastPrice ?: 0.0

}
