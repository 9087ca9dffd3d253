/*
 * Sends tasks to one Handler on the main looper, so all of them run on the main thread. remove
 * cancels every pending post of the given task.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

object CASHandler {

    private val handler = Handler(Looper.getMainLooper())

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun postDelayed(task: Runnable, delay: Long) {
        handler.postDelayed(task, delay)
    }

    fun remove(task: Runnable) {
        handler.removeCallbacks(task)
    }

    fun isQueued(task: Runnable): Boolean = handler.hasCallbacks(task)

}
