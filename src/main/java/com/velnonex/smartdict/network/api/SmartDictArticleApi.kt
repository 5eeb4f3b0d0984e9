/*
 * Reads paged article lists and single article details, and upserts an article record, all as
 * suspend calls that resolve to ApiResponse bodies.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.ArticleDetailDto
import com.velnonex.smartdict.network.model.ArticleListRespDto
import com.velnonex.smartdict.network.model.UpsertArticleRecordReq

interface SmartDictArticleApi {
    @GET("smartDictArticle/listForMiniApp")
    suspend fun list(@Query("page") page: Int): ApiResponse<ArticleListRespDto>

    @GET("smartDictArticle/detailForMiniApp")
    suspend fun detail(@Query("id") id: Int): ApiResponse<ArticleDetailDto>

    /**
     * The reply is typed ApiResponse<Any?>, so callers can rely on its envelope but not on any
     * typed data.
     */
    @POST("smartDictArticleRecord/upsertForMiniApp")
    suspend fun upsertRecord(@Body req: UpsertArticleRecordReq): ApiResponse<Any?>
}
