/*
 * Builds Gson with the Kotlin-defaults factory. instance is created lazily once and then shared,
 * while provideGson builds a new, separately configured Gson on each call.
 */
package com.velnonex.smartdict.baselib.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * 全局 Gson 单例：注册了 [KotlinDefaultsTypeAdapterFactory]，项目内的 Kotlin 类在反序列化时
 * 会按构造器默认值回填缺失字段。
 */
object SmartDictGson {

    private val instanceLazy by lazy { provideGson() }

    fun provideGson(): Gson {
        return createGson()
    }

    private fun createGson(): Gson {
        return GsonBuilder()
            .registerTypeAdapterFactory(KotlinDefaultsTypeAdapterFactory())
            .create()
    }

    /** 共享单例，首次访问时创建。 */
    val instance: Gson get() = instanceLazy

}
