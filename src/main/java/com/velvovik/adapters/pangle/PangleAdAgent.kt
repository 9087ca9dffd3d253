/*
 * Loads a Pangle ad for the slot and reports the outcome through MediationAgent's callbacks. The
 * latest PAGAd, null after a failure, stays readable through getPangleAd. The four subclasses add
 * nothing.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.velvovik.mediation.MediationAgent

internal open class PangleAdAgent(slotId: String) : MediationAgent(slotId) {

    private var ad: PAGAd? = null

    fun getPangleAd(): PAGAd? = ad

    override fun beginRequest() {
        PAGSdk.loadAd(placementId) { ad, error ->
            this.ad = ad
            // Failure is decided by a null ad alone and always uses code 3.
            if (ad == null) onAdFailedToLoad(error.orEmpty(), 3) else onAdLoaded()
        }
    }

}

internal class PangleBannerAgent(slotId: String) : PangleAdAgent(slotId)
internal class PangleNativeAgent(slotId: String) : PangleAdAgent(slotId)
internal class PangleInterstitialAgent(slotId: String) : PangleAdAgent(slotId)
internal class PangleRewardedAgent(slotId: String) : PangleAdAgent(slotId)
