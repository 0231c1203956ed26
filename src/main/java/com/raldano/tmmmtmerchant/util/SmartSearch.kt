/*
 * Debounces actions: each search call cancels the pending timer and schedules block after delay
 * milliseconds. The block is posted to the main looper, so only the last call made within the
 * delay window runs.
 */
package com.raldano.tmmmtmerchant.util

import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask

class SmartSearch {

    val handler = Handler(Looper.getMainLooper())

    private var timer = Timer()

    fun search(delay: Long = 300, block: () -> Unit) {
        timer.cancel()
        // A cancelled Timer cannot schedule new tasks, so a fresh one replaces it.
        timer = Timer()

        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.post {
                    block()
                }
            }
        }, delay)

    }

}
