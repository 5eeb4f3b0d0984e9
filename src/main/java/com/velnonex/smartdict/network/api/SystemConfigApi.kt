/*
 * Asks the backend, with no parameters, for an update check result wrapped in ApiResponse.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.GET

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.AppUpdateCheckDto

interface SystemConfigApi {
    @GET("systemConfig/check")
    suspend fun check(): ApiResponse<AppUpdateCheckDto>
}
