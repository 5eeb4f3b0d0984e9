/*
 * Fetches the platform book list one page at a time, and the detail of one book selected by its
 * string code.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.GET
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.PlatformBookDetailDto
import com.velnonex.smartdict.network.model.PlatformBookListDto

interface SmartDictBookApi {
    /**
     * page and pageSize are sent as given; no defaults or bounds apply in this interface.
     */
    @GET("smartDictBook/getSmartDictBookListForMiniApp")
    suspend fun list(@Query("page") page: Int, @Query("pageSize") pageSize: Int): ApiResponse<PlatformBookListDto>

    @GET("smartDictBook/getPlatformBookDetailForMiniApp")
    suspend fun getPlatformBookDetail(@Query("code") code: String): ApiResponse<PlatformBookDetailDto>
}
