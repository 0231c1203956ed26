/*
 * A guard built on one boolean flag: lock and release set it directly, while the delayed variants
 * post the release to a Handler so the flag clears after the given milliseconds on the calling
 * thread's looper.
 */
package sa.raldano.pushservice.util

import android.os.Handler

/**
 * Can be used to make sure task/task be run once
 */
class Lock {

    private var isLocked: Boolean = false

    fun lock() {
        this.isLocked = true
    }

    fun release() {
        this.isLocked = false
    }

    fun status(): Boolean {
        return this.isLocked
    }

    fun isUnlocked(): Boolean {
        return !this.isLocked
    }

    fun release(delay: Long): Boolean {
        // Returns whether the release was queued, not whether it has run.
        return Handler().postDelayed({
            this.release()
        }, delay)
    }

    fun lockUntil(duration: Long) {
        this.lock()
        Handler().postDelayed({
            this.release()
        }, duration)
    }
}

/**
 * Runs block only while unlocked and leaves the flag unchanged.
 */
inline fun withLock(lock: Lock, block: () -> Unit) {
    if (lock.isUnlocked()) {
        block()
    }
}
