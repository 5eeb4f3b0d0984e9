package com.velnonex.smartdict.network.api

import com.velnonex.smartdict.network.ApiResponse
import java.lang.reflect.Proxy

/**
 * The API objects named `X.Mock` (handed to ServiceFactory.create as provideTestMock, used only
 * while UiPreviewConfig.shouldUseMock() is on): every call answers at once with a failed response,
 * so the repositories fall back to their own preview samples.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> previewApi(service: Class<T>): T =
    Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
        when (method.name) {
            "toString" -> "${service.simpleName}.Mock"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> ApiResponse<Any?>(code = -1, msg = "preview")
        }
    } as T
