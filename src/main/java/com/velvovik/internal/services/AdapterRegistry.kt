/*
 * Builds each network's adapter by reflection and reuses it on later calls.
 */
package com.velvovik.internal.services

import com.velvovik.mediation.MediationAdapter
import java.util.Locale

internal class AdapterRegistry {

    private val adapters = HashMap<String, MediationAdapter?>()

    /**
     * Pangle loads com.velvovik.adapters.pangle.PangleAdapter. When no class is found, null is
     * returned, and getOrPut does not keep a null, so the lookup runs again next call.
     */
    fun findAdapter(network: String): MediationAdapter? = adapters.getOrPut(network) {
        try {
            Class.forName("com.velvovik.adapters.${network.lowercase(Locale.ENGLISH)}.${network}Adapter")
                .getDeclaredConstructor().newInstance() as MediationAdapter
        } catch (e: ClassNotFoundException) {
            null
        }
    }

}
