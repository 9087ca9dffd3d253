/*
 * Carries the context and optional ad size that BiddingConfig passes to BiddingUnit.bid.
 */
package com.velvovik.mediation.bidding

import android.content.Context
import android.util.Size

class BidRequest(val context: Context, val adSize: Size?)
