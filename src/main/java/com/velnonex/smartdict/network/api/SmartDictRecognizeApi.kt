/*
 * Uploads an image as one multipart file, looks up a quota with no parameters, and posts two JSON
 * translation requests, one for a recognition result and one for free text. Each call suspends and
 * yields an ApiResponse typed by its DTO.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.RecognizeImageResp
import com.velnonex.smartdict.network.model.RecognizeQuotaResp
import com.velnonex.smartdict.network.model.RecognizeTranslateReq
import com.velnonex.smartdict.network.model.RecognizeTranslateResp
import com.velnonex.smartdict.network.model.TextTranslateReq
import com.velnonex.smartdict.network.model.TextTranslateResp

import okhttp3.MultipartBody

interface SmartDictRecognizeApi {
    @Multipart
    @POST("smartDictRecognize/recognizeForMiniApp")
    suspend fun recognize(
        @Part file: MultipartBody.Part,
    ): ApiResponse<RecognizeImageResp>

    @GET("smartDictRecognize/recognizeQuotaForMiniApp")
    suspend fun quota(): ApiResponse<RecognizeQuotaResp>

    /**
     * translate and translateText differ only in path and in their request and response types.
     */
    @POST("smartDictRecognize/translate")
    suspend fun translate(
        @Body req: RecognizeTranslateReq,
    ): ApiResponse<RecognizeTranslateResp>

    @POST("smartDictRecognize/translateText")
    suspend fun translateText(
        @Body req: TextTranslateReq,
    ): ApiResponse<TextTranslateResp>
}
