/*
 * Bids for a Pangle slot by loading an ad through a format-specific agent, reading the price
 * Pangle attaches to the loaded ad, and reporting the auction result back to Pangle. bid starts
 * the request, and onLoaded turns the ad's extra info into a BidResponse. sendNotice then forwards
 * the win or loss through the ad's PAGClientBidding interface.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import java.util.Locale
import org.json.JSONObject

internal class PangleBiddingUnit(
    type: Int,
    data: MediationInfo,
    slotId: String
) : BiddingUnit(type, data, slotId) {

    private val isNative = (type and 8) == 8

    override fun bid(request: BidRequest) {
        // Unsupported types fail the bid request instead of throwing, and no agent is registered
        // for them.
        val requestAgent: MediationAgent = when (type) {
            1 -> if (isNative) PangleNativeAgent(placementId)
            else PangleBannerAgent(placementId)
            2 -> PangleInterstitialAgent(placementId)
            4 -> PangleRewardedAgent(placementId)
            else -> {
                onBidRequestFailed("Not supported format")
                return
            }
        }
        initAgentOnBidRequest(requestAgent)
        setSelfLoadListenerFor(requestAgent)
        requestAgent.beginRequest()
    }

    override fun initAgent(): MediationAgent {
        return agent!!
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun onLoaded(agent: MediationAgent) {
        // Callbacks from an agent other than the current one are ignored.
        if (this.agent != agent) return
        val ad = (agent as? PangleAdAgent)?.getPangleAd()
        if (ad == null) {
            agent.onAdFailedToLoad("Ad id null", 0)
            return
        }
        val mediaExtraInfo = ad.mediaExtraInfo
        // An ad without extra info is failed with code 6 instead of being bid at zero.
        if (mediaExtraInfo.isNullOrEmpty()) {
            agent.onAdFailedToLoad("Not bidding placement", 6)
            return
        }
        // A missing or non-numeric price entry yields a bid of 0.0.
        val price = (mediaExtraInfo["price"] as? Number)?.toDouble()
            ?: 0.0
        setBid(BidResponse(price))
        super.onLoaded(agent)
    }

    override fun sendNotice(notice: AuctionNotice) {
        val bidding =
            (agent as? PangleAdAgent)?.getPangleAd() as? PAGClientBidding
        // Without a bidding-capable ad the notice is answered with an error object, and disposeAd
        // is not reached.
        if (bidding == null) {
            notice.response(JSONObject().put("error", "Bid client is null"))
            return
        } else if (notice.isWon()) {
            bidding.win(notice.price)
            notice.response(null)
            return
        } else {
            // Loss reasons are passed as strings: 2 and 100 as they are, 102 and 103 both as 102,
            // and anything else as 1. MAX and AppLovin both become applovin, and unlisted network
            // names are lower-cased.
            bidding.loss(
                notice.price, when (notice.reason) {
                    2 -> "2"
                    100 -> "100"
                    102, 103 -> "102"
                    else -> "1"
                }, when (notice.network) {
                    "MAX" -> "applovin"
                    "AdMob" -> "admob"
                    "IronSource" -> "is"
                    "Facebook" -> "fan"
                    "AppLovin" -> "applovin"
                    else -> notice.network.lowercase(Locale.ENGLISH)
                }
            )
        }
        // Only the loss path reaches this call, so the ad is released after a loss but kept after
        // a win.
        disposeAd()
    }

}
