/*
 * Shares one SDK start-up among many callers. Only the first queued initialize call triggers
 * initMain. The subclass answers through onInitialized, which records the result and then tells
 * every waiting listener.
 */
package com.velvovik.mediation

abstract class MediationAdapter {

    private val waiting = ArrayList<MediationInitListener>()
    private var initialized = false
    var errorMessage: String? = null
        private set

    fun isInitialized(): Boolean = initialized

    fun initialize(listener: MediationInitListener) {
        waiting.add(listener)
        if (waiting.size == 1) initMain()
    }

    // Starts the initialization of the network SDK, which answers with onInitialized
    protected abstract fun initMain()

    protected fun onInitialized(error: String?) {
        errorMessage = error
        initialized = error == null
        // Copying before clearing lets a listener call initialize again, which finds an empty
        // queue and starts a new initMain.
        val listeners = waiting.toList()
        waiting.clear()
        for (listener in listeners) listener.onMediationInitialized(this)
    }

}
