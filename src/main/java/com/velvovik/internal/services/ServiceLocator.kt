package com.velvovik.internal.services

import android.util.Log
import com.velvovik.sdk.base.CASHandler

internal object ServiceLocator {

    private val adapters = AdapterRegistry()

    /**
     * True only when the CAS.AI tag is loggable at VERBOSE.
     */
    fun isVerbose(): Boolean = Log.isLoggable("CAS.AI", Log.VERBOSE)

    // A run gives way to the same task that is queued again after it
    fun isPostponed(task: Runnable): Boolean = CASHandler.isQueued(task)

    /**
     * One registry per process, so adapter instances are shared by all units.
     */
    fun adapterRegistry(): AdapterRegistry = adapters

}
