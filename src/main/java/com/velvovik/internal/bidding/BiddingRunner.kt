/*
 * Drives one bidding pass over a manager's units on the CASHandler thread and requests at most one
 * network per pass. run walks the units in the manager's order, skipping penalised or cached
 * units, and stops at the first one that starts a request or a network initialization. The
 * callbacks for initialization, stale bids and finished units post run again to continue. The
 * manager is held weakly, so each entry point handles its absence, and config tracks the request
 * in flight. When the walk ends without stopping, the manager gets onFlowFinished.
 */
package com.velvovik.internal.bidding

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.velvovik.internal.WeakReferenceDelegate
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference

internal class BiddingRunner(
    manager: BiddingHandler,
    context: Context
) : Runnable, MediationInitListener {

    private val config = BiddingConfig(context, manager.adSize)
    private val logRequest = StringBuilder()
    /**
     * Sorted once at construction with the manager as comparator, so later changes to the
     * manager's unit list are not seen by this runner.
     */
    private val units = manager.biddingUnits().sortedArrayWith(manager)
    /**
     * Backs the manager property below through a weak reference, so run and the callbacks must
     * cope with a null manager.
     */
    private val managerRef = WeakReferenceDelegate(WeakReference(manager))
    private var manager: BiddingHandler? by managerRef

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Restarts the walk on the handler once an adapter reports that it is initialized.
        CASHandler.post(this)
    }

    override fun run() {
        val manager = manager ?: return

        if (ServiceLocator.isPostponed(this)) {
            if (ServiceLocator.isVerbose()) {
                BiddingLog.log(manager.logTag(), ": Flow was postponed", Log.VERBOSE, "CAS.AI")
            }
            return
        }

        // A request already in flight means this pass must wait for it, so it stops here.
        if (config.isActive()) {
            if (ServiceLocator.isVerbose()) {
                BiddingLog.log(manager.logTag(), ": Flow is already running", Log.VERBOSE, "CAS.AI")
            }
            return
        }

        if (ServiceLocator.isVerbose()) {
            logRequest.setLength(0)
            logRequest.append("Flow state").append('\n')
        }

        for (unit in units) {
            // Check already requested units and current loading state
            if (unit.statusCode == 2) {
                if (ServiceLocator.isVerbose()) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "${manager.logTag()} [${unit.networkInfo.identifier}] Loading"
                    )
                }
                return
            }

            if (!unit.isRequestAllowed()) {
                if (unit.error.isNotEmpty()) {
                    logUnitStatus(unit, unit.error)
                } else {
                    logUnitStatus(unit, "Penalty")
                }
                continue
            }

            // A cached unit is not requested again, but its existing cpm is still reported to the
            // mediation.
            if (unit.isAdCached()) {
                logUnitStatus(unit, "Received")
                manager.mediation().onBidPrice(unit.cpm)
                continue
            }

            var halt = false
            var error: Throwable? = null
            try {
                val adapter = ServiceLocator.adapterRegistry().findAdapter(unit.network)
                if (adapter == null) {
                    unit.error = "Adapter not found"
                    logUnitStatus(unit, unit.error)
                } else if (adapter.isInitialized()) {
                    if (ServiceLocator.isVerbose()) {
                        Log.println(
                            Log.VERBOSE, "CAS.AI",
                            "${manager.logTag()} [${unit.networkInfo.identifier}] Begin request"
                        )
                    }
                    unit.manager = manager
                    val timeout = manager.mediation().requestTimeout()
                    config.request(unit, timeout)
                    // halt stops the walk after this unit; onUnitFinished and onBidResponseStale
                    // post run again later.
                    halt = true
                } else {
                    val initError = adapter.errorMessage
                    if (initError == null) {
                        if (ServiceLocator.isVerbose()) {
                            Log.println(
                                Log.VERBOSE, "CAS.AI",
                                "${manager.logTag()} [${unit.networkInfo.identifier}] Wait of network initialization"
                            )
                        }
                        unit.error = "Initialize"
                        // The unit is marked with status 1, and this runner is passed as the init
                        // listener, so onMediationInitialized restarts the walk.
                        unit.statusCode = 1
                        adapter.initialize(this)
                        halt = true
                    } else {
                        logUnitStatus(unit, "Init error: $initError")
                        unit.error = initError
                    }
                }
            } catch (e: ActivityNotFoundException) {
                // Failures go to unit.onRequestFailed with 5000 as the third argument here and 6 *
                // 60 * 1000 = 360000 for any other error.
                try {
                    unit.onRequestFailed("Required Activity context", 0, 5000)
                } catch (e: Throwable) {
                    error = e
                }
            } catch (e: Throwable) {
                try {
                    unit.onRequestFailed(e.toString(), 0, 6 * 60 * 1000)
                } catch (e: Throwable) {
                    error = e
                }
            }
            // The manager is told about each unit that reaches this point before any exception
            // from onRequestFailed is rethrown.
            manager.onUnitRequested(unit)
            error?.let { throw it }

            if (halt) return // Wait initialization or bidding response only one network
        }

        if (ServiceLocator.isVerbose()) {
            Log.println(Log.VERBOSE, "CAS.AI", "${manager.logTag()}: $logRequest")
            logRequest.setLength(0)
        }
        // Reached only when no unit halted the walk.
        manager.onFlowFinished(this)
    }

    fun clearManager() {
        manager = null
    }

    fun onBidResponseStale(unit: BiddingUnit) {
        manager?.mediation()?.onBidPrice(unit.cpm)
        CASHandler.post(this)

        // If the stale unit is the one in flight, its request in config is cancelled; otherwise
        // only a verbose note is logged.
        if (config.isRequested(unit)) {
            config.cancel(); return
        }

        manager?.let {
            if (ServiceLocator.isVerbose()) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${it.logTag()} [${unit.networkInfo.identifier}] Bid response is not actual"
                )
            }
        }
    }

    private fun logUnitStatus(unit: BiddingUnit, reason: String) {
        if (!ServiceLocator.isVerbose()) return
        // Each line is drawn as a tree branch with the unit's identifier and reason; nothing is
        // added unless logging is verbose.
        logRequest.append("\u251C\u2500\u2500 ")
        logRequest.append(unit.networkInfo.identifier)
        logRequest.append(": ")
        logRequest.append(reason).append('\n')
    }

    /**
     * Follows the same flow as onBidResponseStale but does not report a price.
     */
    fun onUnitFinished(unit: BiddingUnit) {
        CASHandler.post(this)

        if (config.isRequested(unit)) {
            config.cancel(); return
        }

        manager?.let {
            if (ServiceLocator.isVerbose()) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${it.logTag()} [${unit.networkInfo.identifier}] Bid response is not actual"
                )
            }
        }
    }

}
