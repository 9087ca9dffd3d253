// Stand-in for the IronSource SDK, an ad service that no registry here serves: init and load,
// answering on the main looper. A placement fills with the AdInfo the caller set for it.
package com.ironsource.mediationsdk

import android.os.Handler
import android.os.Looper

class AdInfo(val adNetwork: String, val revenue: Double?, val encryptedCPM: String)

object IronSource {

    private val handler = Handler(Looper.getMainLooper())
    private var initialized = false
    var initCalls = 0
        private set
    val placements = HashMap<String, AdInfo>()

    fun init(listener: (error: String?) -> Unit) {
        initCalls++
        handler.post {
            initialized = true
            listener(null)
        }
    }

    fun loadAd(placementId: String, listener: (info: AdInfo?, error: String?) -> Unit) {
        handler.post {
            val info = placements[placementId]
            when {
                !initialized -> listener(null, "IronSource is not initialized")
                info == null -> listener(null, "No fill")
                else -> listener(info, null)
            }
        }
    }

}
