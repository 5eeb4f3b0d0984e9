/*
 * Holds one optional extras provider; @Volatile makes a value set on one thread visible on others.
 */
package com.velnonex.smartdict.profile

internal object DebugExtrasRegistry {
    /** 自定义调试信息提供者 */
    @Volatile
    var provider: IDebugExtrasProvider? = null
}
