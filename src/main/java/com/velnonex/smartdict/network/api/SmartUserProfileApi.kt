/*
 * Reads and updates the user's profile, platform info and study settings, marks a platform logout
 * and registers a token, each returning an ApiResponse. Most calls take an integer app_id query
 * value, but the platform info and both study settings calls do not. The nested Mock object
 * delegates every method to what previewApi returns.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.MarkPlatformLogoutReq
import com.velnonex.smartdict.network.model.PlatformInfoDto
import com.velnonex.smartdict.network.model.RegisterUmengTokenReq
import com.velnonex.smartdict.network.model.StudySettingsDto
import com.velnonex.smartdict.network.model.UpdateProfileReq
import com.velnonex.smartdict.network.model.UserProfileDto

interface SmartUserProfileApi {
    /**
     * The reply is a full UserProfileDto, the same type getCurrentProfile returns.
     */
    @PUT("smartUserProfile/updateSmartUserProfileForMiniApp")
    suspend fun updateProfile(
        @Query("app_id") appId: Int,
        @Body body: UpdateProfileReq,
    ): ApiResponse<UserProfileDto>

    /**
     * tokenOverride has a non-null String type, so the x-token header is present on every call of
     * this method.
     */
    @POST("smartUserProfile/markPlatformLogoutForMiniApp")
    suspend fun markPlatformLogout(
        @Query("app_id") appId: Int,
        @Body body: MarkPlatformLogoutReq,
        // 显式指定本次请求使用的 x-token。
        @Header("x-token") tokenOverride: String,
    ): ApiResponse<Unit?>

    @GET("smartUserProfile/getCurrentSmartUserProfile")
    suspend fun getCurrentProfile(@Query("app_id") appId: Int): ApiResponse<UserProfileDto>

    /**
     * The data type is nullable, so callers must handle a reply without platform info.
     */
    @GET("smartUserProfile/getPlatformInfoForMiniApp")
    suspend fun getPlatformInfo(): ApiResponse<PlatformInfoDto?>

    @GET("smartUserProfile/getStudySettingsForMiniApp")
    suspend fun getStudySettings(): ApiResponse<StudySettingsDto>

    /**
     * Sends and receives the same StudySettingsDto type that getStudySettings returns.
     */
    @PUT("smartUserProfile/updateStudySettingsForMiniApp")
    suspend fun updateStudySettings(
        @Body body: StudySettingsDto,
    ): ApiResponse<StudySettingsDto>

    @POST("smartUserProfile/registerUmengTokenForMiniApp")
    suspend fun registerUmengToken(
        @Query("app_id") appId: Int,
        @Body body: RegisterUmengTokenReq,
    ): ApiResponse<Unit>

    /** Preview stand-in: see previewApi. */
    object Mock : SmartUserProfileApi by previewApi(SmartUserProfileApi::class.java)
}
