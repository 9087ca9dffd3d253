/*
 * Runs a bid for one IronSource placement by building a format-specific agent, starting its
 * request and turning the loaded ad's info into a bid price. bid picks the agent and registers it
 * with the base class. onLoaded, called back for that agent, resolves the demand network name and
 * sets the price and expiry, then hands off to BiddingUnit.onLoaded.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import java.util.Locale

internal class IronSourceBiddingUnit(
    type: Int,
    data: MediationInfo,
    placementId: String
) : BiddingUnit(type, data, placementId) {

    override fun bid(request: BidRequest) {
        demandSource = "IronSource"
        // Types 1, 2 and 4 select the banner, interstitial and rewarded agents; any other type
        // throws before an agent is registered.
        val agent: MediationAgent = when (type) {
            1 -> IronSourceBannerAgent(placementId)
            2 -> IronSourceInterstitialAgent(placementId)
            4 -> IronSourceRewardedAgent(placementId)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        setSelfLoadListenerFor(agent)
        agent.beginRequest()
    }

    override fun initAgent(): MediationAgent {
        return agent!!
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun onLoaded(agent: MediationAgent) {
        // Callbacks from an agent other than the current one are ignored, so an earlier request
        // cannot set a bid.
        if (this.agent != agent) return
        val info = (agent as? IronSourceLoadedAgent)?.getAdInfo()
        if (info == null) {
            onBidRequestFailed("Loaded but ad info is null")
            return
        }

        // The lower-cased network name is mapped to the display name used as demandSource and
        // passed to the agent; an unrecognised name logs a warning and falls back to IronSource.
        val network = when (info.adNetwork.lowercase(Locale.ENGLISH)) {
            "facebook" -> "Facebook"
            "vungle" -> "Vungle"
            "mytarget" -> "myTarget"
            "admob" -> "AdMob"
            "ironsource" -> "IronSource"
            "unityads" -> "Unity"
            "smaato" -> "Smaato"
            "mintegral" -> "Mintegral"
            "inmobi" -> "InMobi"
            "adcolony" -> "AdColony"
            "hyprmx" -> "HyprMX"
            "pangle" -> "Pangle"
            else -> {
                agent.warning("Unknown source " + info.adNetwork.lowercase(Locale.ENGLISH))
                "IronSource"
            }
        }
        demandSource = network
        (agent as IronSourceLoadedAgent).applyDemandSource(demandSource)
        val cpm = info.revenue
        if (cpm != null && cpm > 0.0) {
            priceAccuracy = 1
            // Revenue is scaled by 1000, so a revenue of 0.002 becomes a bid of 2.0, with
            // priceAccuracy 1.
            setBid(BidResponse(cpm * 1000.0))
        } else {
            agent.warning("Loaded with unknown price from ${info.adNetwork.lowercase(Locale.ENGLISH)} with encrypted CPM ${info.encryptedCPM}")
            priceAccuracy = 2
            // Without a positive revenue the price is estimated with priceAccuracy 2: Facebook
            // uses findNetworkECPM for this type, others reuse lastPrice when it is above zero,
            // else 0.001.
            val price = if (demandSource == "Facebook") {
                findNetworkECPM("Facebook", type)
            } else {
                if (lastPrice > 0.0) {
                    lastPrice
                } else 0.001
            }
            setBid(BidResponse(price))
        }
        setExpiredDelay()
        super.onLoaded(agent)
    }

}
