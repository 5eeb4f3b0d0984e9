/*
 * Posts one feedback submission as JSON and gets an untyped ApiResponse; the nested Mock object
 * hands the call to what previewApi returns.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.POST

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.FeedbackSubmitReq

interface SmartDictUserFeedbackApi {
    @POST("smartDictUserFeedback/submitForMiniApp")
    suspend fun submit(@Body req: FeedbackSubmitReq): ApiResponse<Any?>

    /** Preview stand-in: see previewApi. */
    object Mock : SmartDictUserFeedbackApi by previewApi(SmartDictUserFeedbackApi::class.java)
}
