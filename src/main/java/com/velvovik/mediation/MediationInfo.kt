/*
 * Names a network and its identifier; BiddingUnit reads network from it.
 */
package com.velvovik.mediation

class MediationInfo(val network: String, val identifier: String)
