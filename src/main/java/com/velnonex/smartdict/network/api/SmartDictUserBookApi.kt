/*
 * Reads a summary of the user's word books and changes the state of one platform book. Each change
 * posts a BookCodeReq and gets an untyped ApiResponse back.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.BookCodeReq
import com.velnonex.smartdict.network.model.MyWordBooksSummaryDto

interface SmartDictUserBookApi {
    /**
     * The data type is nullable, so callers must handle a reply with no summary.
     */
    @GET("smartDictUserBook/myWordBooksForMiniApp")
    suspend fun myWordBooks(): ApiResponse<MyWordBooksSummaryDto?>

    @POST("smartDictUserBook/resetPlatformBookProgress")
    suspend fun resetPlatformBookProgress(@Body req: BookCodeReq): ApiResponse<Any?>

    @POST("smartDictUserBook/setCurrentPlatformBook")
    suspend fun setCurrentPlatformBook(@Body req: BookCodeReq): ApiResponse<Any?>

    @POST("smartDictUserBook/stopCurrentPlatformBook")
    suspend fun stopCurrentPlatformBook(@Body req: BookCodeReq): ApiResponse<Any?>
}
