/*
 * Loads an IronSource ad for the placement and reports the outcome through MediationAgent's
 * callbacks. The latest AdInfo stays readable through getAdInfo, and it is null after a failure.
 * demandSource starts as IronSource until applyDemandSource replaces it. The three subclasses add
 * nothing.
 */
package com.velvovik.adapters.ironsource

import com.ironsource.mediationsdk.AdInfo
import com.ironsource.mediationsdk.IronSource
import com.velvovik.mediation.MediationAgent

internal open class IronSourceLoadedAgent(placementId: String) : MediationAgent(placementId) {

    private var info: AdInfo? = null
    var demandSource = "IronSource"
        private set

    fun getAdInfo(): AdInfo? = info

    fun applyDemandSource(network: String) {
        demandSource = network
    }

    override fun beginRequest() {
        IronSource.loadAd(placementId) { info, error ->
            this.info = info
            // A null info alone means failure, with code 3 and an empty message when the SDK gives
            // no error text.
            if (info == null) onAdFailedToLoad(error.orEmpty(), 3) else onAdLoaded()
        }
    }

}

internal class IronSourceBannerAgent(placementId: String) : IronSourceLoadedAgent(placementId)
internal class IronSourceInterstitialAgent(placementId: String) : IronSourceLoadedAgent(placementId)
internal class IronSourceRewardedAgent(placementId: String) : IronSourceLoadedAgent(placementId)
