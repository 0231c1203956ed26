/*
 * A boolean guard that lock takes and release frees, either at once or after a delay.
 */
package com.raldano.tmmmtmerchant.util

import android.os.Handler

class Lock {
    @Volatile
    private var isLocked = false

    /**
     * Returns true only if the lock was free before: the first call gives true, and later calls
     * give false until release.
     */
    fun lock(): Boolean {
        val locked = !isLocked
        this.isLocked = true
        return locked
    }

    fun release() {
        isLocked = false
    }

    fun status() = isLocked
    val isUnlocked get() = !isLocked

    fun release(delay: Long): Boolean {
        // Handler() binds to the calling thread's Looper, so this and lockUntil must run on a
        // thread that has one.
        return Handler().postDelayed({
            release()
        }, delay)
    }

    fun lockUntil(duration: Long) {
        lock()
        Handler().postDelayed({
            release()
        }, duration)
    }
}

fun withLock(lock: Lock, block: () -> Unit) {
    if (lock.isUnlocked)
        block()
}
