package com.raldano.tmmmtmerchant.util

/**
 * Only checks the lock. It neither takes the lock nor releases it.
 */
fun withLock(lock: Lock, block: () -> Unit) {
    if (lock.isUnlocked)
        block()
}
