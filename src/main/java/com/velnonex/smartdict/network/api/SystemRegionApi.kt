/*
 * Returns an unparsed Call for the region lookup; the caller executes it, checks the status and
 * reads the body itself.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.GET
import retrofit2.http.Headers

import okhttp3.ResponseBody

import retrofit2.Call

/**
 * 系统区域接口：获取 IP 属地。
 */
interface SystemRegionApi {
    @GET("systemRegion/getRegionByIP")
    @Headers(
        // 单独指定该请求的超时时间（毫秒）。
        "X-Request-Timeout-Ms: 8000",
    )
    fun getRegionByIP(): Call<ResponseBody>
}
