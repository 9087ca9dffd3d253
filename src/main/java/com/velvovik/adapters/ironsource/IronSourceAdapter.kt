/*
 * Starts the IronSource SDK and forwards its init error, null on success, to onInitialized.
 */
package com.velvovik.adapters.ironsource

import com.ironsource.mediationsdk.IronSource
import com.velvovik.mediation.MediationAdapter

internal class IronSourceAdapter : MediationAdapter() {
    override fun initMain() = IronSource.init { onInitialized(it) }
}
