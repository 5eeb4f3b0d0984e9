/*
 * Asks the backend for a temporary credential scoped to an app id and path prefix, and for a
 * download URL for one key, both as suspend calls returning ApiResponse.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.GET
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.CosDownloadUrlDto
import com.velnonex.smartdict.network.model.CosTempCredentialDto

interface CosApi {
    @GET("cos/tempCredential")
    suspend fun tempCredential(
        @Query("app_id") appId: String,
        @Query("path_prefix") pathPrefix: String,
    ): ApiResponse<CosTempCredentialDto>

    /**
     * A null region leaves the region parameter out of the query string entirely.
     */
    @GET("cos/downloadUrl")
    suspend fun downloadUrl(
        @Query("app_id") appId: String,
        @Query("key") key: String,
        @Query("region") region: String?,
    ): ApiResponse<CosDownloadUrlDto>
}
