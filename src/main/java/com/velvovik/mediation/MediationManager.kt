package com.velvovik.mediation

// The mediation of one ad format, which owns the bidding
interface MediationManager {
    fun requestTimeout(): Long
    fun onBidPrice(cpm: Double)
}
