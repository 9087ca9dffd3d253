/*
 * Runs full bidding rounds under Robolectric against the IronSource and Pangle SDK classes, and
 * each test sets their prices and fills first. round builds a handler whose manager records
 * reported bid prices, requests it and drains the main looper. Init, the loads and the round's end
 * therefore all happen before the assertions.
 */
package com.velvovik

import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.ironsource.mediationsdk.AdInfo
import com.ironsource.mediationsdk.IronSource
import com.velvovik.adapters.ironsource.IronSourceBiddingUnit
import com.velvovik.adapters.pangle.PangleBiddingUnit
import com.velvovik.adapters.pangle.PangleInterstitialAgent
import com.velvovik.adapters.pangle.PangleNativeAgent
import com.velvovik.internal.bidding.BiddingHandler
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationManager
import com.velvovik.mediation.bidding.BiddingUnit
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BiddingRoundTest {

    /**
     * Collects every cpm passed to onBidPrice during a test.
     */
    private val prices = ArrayList<Double>()
    private val pangle = MediationInfo("Pangle", "pangle")
    private val ironSource = MediationInfo("IronSource", "is")

    private fun round(vararg units: BiddingUnit): BiddingHandler {
        val mediation = object : MediationManager {
            override fun requestTimeout() = 5000L
            override fun onBidPrice(cpm: Double) {
                prices.add(cpm)
            }
        }
        val handler = BiddingHandler("Banner", null, arrayOf(*units), mediation)
        handler.request(RuntimeEnvironment.getApplication())
        // Runs every task due now. A null runner afterwards shows that onFlowFinished was reached.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(handler.runner)
        return handler
    }

    /**
     * True when any CAS.AI log line contains text.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("CAS.AI").any { text in it.msg }

    /**
     * IronSource's revenue of 0.004 is expected as a cpm of 4.0, a factor of 1000, which beats
     * Pangle's 2.5. Each SDK inits only once even though several units share it.
     */
    @Test
    fun roundPicksHighestBidAndNotifiesCachedUnits() {
        ShadowLog.setLoggable("CAS.AI", Log.VERBOSE)
        PAGSdk.slotPrices["round"] = 2.5
        IronSource.placements["round"] = AdInfo("ironsource", 0.004, "")
        val pangleUnit = PangleBiddingUnit(4, pangle, "round")
        val ironSourceUnit = IronSourceBiddingUnit(1, ironSource, "round")
        // A Pangle unit under the AdMob network; its adapter lookup is expected to fail.
        val adMobUnit = PangleBiddingUnit(1, MediationInfo("AdMob", "admob"), "round")

        val handler = round(pangleUnit, ironSourceUnit, adMobUnit)

        assertEquals(1, PAGSdk.initCalls)
        assertEquals(1, IronSource.initCalls)
        assertSame(ironSourceUnit, handler.winner)
        assertEquals(4.0, ironSourceUnit.cpm, 0.0)
        // The loss names the slot, the winner's price, reason 102 and the winner's identifier is,
        // and it drops Pangle's cached bid.
        assertTrue("round loss 4.0 102 is" in PAGSdk.notices)
        assertFalse(pangleUnit.isAdCached())
        assertEquals("Adapter not found", adMobUnit.error)
        assertTrue(logged("admob: Adapter not found"))
        assertEquals(setOf(2.5, 4.0), prices.toSet())
    }

    /**
     * Type 9 gets the native agent even though its type is stored as 1. Type 2 loads an
     * interstitial agent, and type 16 is refused.
     */
    @Test
    fun pangleWinsByPriceAndFailsWithoutOne() {
        PAGSdk.slotPrices["native"] = 2.0
        val native = PangleBiddingUnit(9, pangle, "native")
        val noPrice = PangleBiddingUnit(2, pangle, "no price")
        val unsupported = PangleBiddingUnit(16, pangle, "native")

        val handler = round(native, noPrice, unsupported)

        assertSame(native, handler.winner)
        assertTrue(native.agent is PangleNativeAgent)
        assertTrue("native win 2.0" in PAGSdk.notices)
        assertTrue(noPrice.agent is PangleInterstitialAgent)
        // A slot without a price fails the bid and starts the retry penalty checked next.
        assertEquals("Not bidding placement", noPrice.error)
        assertFalse(noPrice.isRequestAllowed())
        assertEquals("Not supported format", unsupported.error)
    }

    /**
     * An IronSource fill from an unrecognized network with no revenue is expected to bid 0.001. It
     * should keep IronSource as demand source and log the unknown source.
     */
    @Test
    fun ironSourceBidsOfUnknownNetworkExpire() {
        IronSource.placements["unknown"] = AdInfo("chartboost", null, "encrypted")
        val unknown = IronSourceBiddingUnit(1, ironSource, "unknown")
        val unsupported = IronSourceBiddingUnit(16, ironSource, "unknown")
        val noFill = IronSourceBiddingUnit(2, ironSource, "no fill")

        val handler = round(unknown, unsupported, noFill)

        assertSame(unknown, handler.winner)
        assertEquals(0.001, unknown.cpm, 0.0)
        assertEquals("IronSource", unknown.demandSource)
        assertTrue(logged("Unknown source chartboost"))
        assertTrue("NotImplementedError" in unsupported.error)
        assertFalse(unsupported.isRequestAllowed())
        assertEquals("No fill", noFill.error)
        // Ten minutes of looper time reach the bid's expiry, so the winner is no longer cached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertFalse(unknown.isAdCached())
    }

}
