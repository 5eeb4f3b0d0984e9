/*
 * Maps each interface class to one implementation in a concurrent map; registering the same
 * interface again replaces the earlier one.
 */
package com.velnonex.smartdict.baselib

import java.util.concurrent.ConcurrentHashMap

/**
 * 模块服务注册表：Application 启动时注册各 IXxxService 的实现，调用方按接口取用；未注册时返回 null。
 */
object ServiceManager {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> registerService(clazz: Class<T>, impl: T) {
        services[clazz] = impl
    }

    @JvmStatic
    fun <T> getService(clazz: Class<T>): T? = clazz.cast(services[clazz])

    inline fun <reified T> getService(): T? = getService(T::class.java)
}
