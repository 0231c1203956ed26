// Stand-in for Fabric (not served here): keeps the kits it is given and sends nothing.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

class Fabric private constructor(val context: Context, val kits: List<Kit>, val debuggable: Boolean) {
    class Builder(private val context: Context) {
        private var kits = listOf<Kit>()
        private var debuggable = false
        fun kits(vararg kits: Kit) = apply { this.kits = kits.toList() }
        fun debuggable(debuggable: Boolean) = apply { this.debuggable = debuggable }
        fun build() = Fabric(context, kits, debuggable)
    }

    companion object {
        /** The Fabric set up with [with], or null. */
        @Volatile var instance: Fabric? = null
            private set

        fun with(fabric: Fabric) = fabric.also { instance = it }
    }
}
