/*
 * Every network object is built lazily on first use. The API client derives from directClient, so
 * it shares that client's connection pool, and adds the auth, timeout and failover interceptors;
 * retrofit uses that client together with the envelope-aware Gson.
 */
package com.velnonex.smartdict.network

import com.google.gson.Gson
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.baselib.gson.SmartDictGson
import java.lang.reflect.Type
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit / OkHttp / Gson 的全局持有者。
 *
 * API 请求依次经过 [AuthHeadersInterceptor]、[RequestTimeoutInterceptor]、[DomainFailoverInterceptor]。
 * 基础地址为首选 API 域名；设置 JVM 系统属性 `smartdict.api.baseUrl`（如 http://127.0.0.1:18080/）时改用该地址。
 */
object NetworkModule {

    const val BASE_URL_PROPERTY = "smartdict.api.baseUrl"

    /** 应用 Gson 加上 ApiResponse 信封解析。 */
    private val gson: Gson by lazy {
        SmartDictGson.provideGson().newBuilder()
            .registerTypeAdapterFactory(ApiResponseTypeAdapterFactory())
            .create()
    }

    /** 不带公共 header 与域名切换的普通客户端，用于音频等直链下载。 */
    val directClient: OkHttpClient by lazy { OkHttpClient() }

    private val apiClient: OkHttpClient by lazy {
        directClient.newBuilder()
            .addInterceptor(AuthHeadersInterceptor {
                ServiceManager.getService(IUserService::class.java)?.token.orEmpty()
            })
            .addInterceptor(RequestTimeoutInterceptor())
            .addInterceptor(DomainFailoverInterceptor())
            .build()
    }

    /**
     * The base URL is read once, when retrofit is first created; changing the property later has
     * no effect.
     */
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(apiClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    fun baseUrl(): String =
        System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: "https://${DomainStore.primaryHost}/"

    fun <T> create(service: Class<T>): T = retrofit.create(service)

    /**
     * Uses the same Gson as Retrofit, so ApiResponse envelopes parse the same way here.
     */
    fun <T> parseJson(json: String, type: Type): T = gson.fromJson(json, type)
}
