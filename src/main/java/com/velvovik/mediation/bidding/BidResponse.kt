/*
 * Holds one bid price, which BiddingUnit keeps as both cpm and lastPrice.
 */
package com.velvovik.mediation.bidding

class BidResponse(val price: Double)
