/*
 * Posts a multipart form with a word and one file part, and returns an ApiResponse whose
 * PronEvalScoresDto data is typed nullable.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.PronEvalScoresDto

import okhttp3.MultipartBody
import okhttp3.RequestBody

interface SmartDictIseApi {
    @Multipart
    @POST("smartDictIse/evaluateForMiniApp")
    suspend fun evaluateForMiniApp(
        @Part("word") word: RequestBody,
        @Part file: MultipartBody.Part,
    ): ApiResponse<PronEvalScoresDto?>
}
