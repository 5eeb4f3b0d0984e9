/*
 * Creates API service objects through NetworkModule, or from a supplied mock when UI preview mode
 * asks for one. The reified, user-book and book helpers all go through create without a mock.
 */
package com.velnonex.smartdict

import com.velnonex.smartdict.baselib.UiPreviewConfig
import com.velnonex.smartdict.network.NetworkModule

/**
 * Retrofit 服务创建入口，经由 [NetworkModule]。
 * provideTestMock 仅在 [UiPreviewConfig.shouldUseMock] 为 true 时代替真实服务。
 */
object ServiceFactory {

    /**
     * With no mock supplied, preview mode still gets the real NetworkModule service.
     */
    fun <T> create(service: Class<T>, provideTestMock: (() -> T)? = null): T =
        if (provideTestMock != null && UiPreviewConfig.shouldUseMock()) provideTestMock() else NetworkModule.create(service)

    inline fun <reified T> create(): T = create(T::class.java)

    fun <T> createUserBookApi(service: Class<T>): T = create(service)

    fun <T> createBookApi(service: Class<T>): T = create(service)
}

/** 供 `by lazy(ServiceFactory<Api>())` 使用的创建函数。 */
inline fun <reified T> ServiceFactory(): () -> T = { ServiceFactory.create(T::class.java) }
