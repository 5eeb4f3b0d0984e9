/*
 * Fetches words in study and review batches, single word details, paged platform word lists and
 * keyword searches. It also posts requests that generate, unlock or report advanced content. The
 * review batch is positioned by an offset, while the study batch for a book is positioned by a
 * sort order.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.GenerateAdvancedReq
import com.velnonex.smartdict.network.model.PlatformWordListDto
import com.velnonex.smartdict.network.model.ReportWordAdvancedReq
import com.velnonex.smartdict.network.model.ReportWordAdvancedResp
import com.velnonex.smartdict.network.model.SearchDeepSeekResultDto
import com.velnonex.smartdict.network.model.SearchWordListDto
import com.velnonex.smartdict.network.model.StudyWordBatchDto
import com.velnonex.smartdict.network.model.StudyWordDetailDto
import com.velnonex.smartdict.network.model.UnlockAdvancedReq
import com.velnonex.smartdict.network.model.UnlockAdvancedResp
import com.velnonex.smartdict.network.model.WordAdvancedDto

interface SmartDictWordApi {
    /**
     * offset is sent as given; this interface keeps no position, so the caller holds it between
     * batches.
     */
    @GET("smartDictWord/getReviewDueWordBatchForMiniApp")
    suspend fun getReviewDueWordBatch(
        @Query("batchSize") batchSize: Int,
        @Query("offset") offset: Int,
    ): ApiResponse<StudyWordBatchDto>

    /**
     * A null startSortOrder leaves startSortOrder out of the URL; any other value is sent as
     * given.
     */
    @GET("smartDictWord/getStudyWordBatchForMiniApp")
    suspend fun getStudyWordBatch(
        @Query("bookCode") bookCode: String,
        @Query("batchSize") batchSize: Int,
        @Query("startSortOrder") startSortOrder: Int?,
    ): ApiResponse<StudyWordBatchDto>

    @GET("smartDictWord/getWordDetailForMiniApp")
    suspend fun getWordDetail(@Query("wordId") wordId: Int): ApiResponse<StudyWordDetailDto>

    /**
     * All five values are non-null, so each one is always sent as a query parameter, even when the
     * caller has nothing to filter by.
     */
    @GET("smartDictWord/getSmartDictWordListForMiniApp")
    suspend fun getPlatformWordList(
        @Query("book") book: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sortMode") sortMode: String,
        @Query("keyword") keyword: String,
    ): ApiResponse<PlatformWordListDto>

    @POST("smartDictWord/generateAdvancedForMiniApp")
    suspend fun generateAdvanced(@Body req: GenerateAdvancedReq): ApiResponse<WordAdvancedDto>

    @POST("smartDictWord/unlockAdvancedForMiniApp")
    suspend fun unlockAdvanced(@Body req: UnlockAdvancedReq): ApiResponse<UnlockAdvancedResp>

    @POST("smartDictWord/reportWordAdvanced")
    suspend fun reportWordAdvanced(@Body req: ReportWordAdvancedReq): ApiResponse<ReportWordAdvancedResp>

    /**
     * The data type is nullable, so a search can come back with no result object.
     */
    @GET("smartDictWord/searchDeepSeekResult")
    suspend fun searchDeepSeekResult(@Query("keyword") keyword: String): ApiResponse<SearchDeepSeekResultDto?>

    /**
     * trigger is a Boolean that Retrofit sends as true or false; keyword and filter are non-null,
     * so they are always present.
     */
    @GET("smartDictWord/searchForMiniApp")
    suspend fun searchForMiniApp(
        @Query("keyword") keyword: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("filter") filter: String,
        @Query("trigger") trigger: Boolean,
    ): ApiResponse<SearchWordListDto>
}
