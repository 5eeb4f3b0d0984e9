/*
 * Holds a one-shot flag: markDotDirty sets it, and consumeDotDirty returns true once per set, then
 * clears it.
 */
package com.velnonex.smartdict.profile

object ProfileNotifyReadBus {
    @Volatile
    private var dotDirty = false

    @JvmStatic
    fun markDotDirty() {
        dotDirty = true
    }

    @Synchronized
    fun consumeDotDirty(): Boolean {
        if (!dotDirty) return false
        dotDirty = false
        return true
    }
}
