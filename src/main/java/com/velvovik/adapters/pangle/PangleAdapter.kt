/*
 * Starts the Pangle SDK and forwards its init error, null on success, to onInitialized.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.velvovik.mediation.MediationAdapter

internal class PangleAdapter : MediationAdapter() {
    override fun initMain() = PAGSdk.init { onInitialized(it) }
}
