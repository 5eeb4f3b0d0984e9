/*
 * Writes study records for words, such as marking words mastered, recording a study action,
 * reporting study time and toggling favorites. It reads the home summary, a study report over a
 * number of days and a paged, filtered list of records. Several writes come in single and batch
 * forms with different reply types. The nested Mock object delegates all methods to what
 * previewApi returns for this interface.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.HomeSummaryDto
import com.velnonex.smartdict.network.model.MarkMasteredBatchReq
import com.velnonex.smartdict.network.model.MarkMasteredReq
import com.velnonex.smartdict.network.model.RecordStudyReq
import com.velnonex.smartdict.network.model.ReportStudyDurationBatchReq
import com.velnonex.smartdict.network.model.ReportStudyDurationReq
import com.velnonex.smartdict.network.model.StudyRecordActionDto
import com.velnonex.smartdict.network.model.StudyReportDto
import com.velnonex.smartdict.network.model.ToggleFavoriteReq
import com.velnonex.smartdict.network.model.WordRecordListDto

interface SmartDictWordRecordApi {
    /**
     * The batch form returns ApiResponse<Unit>, while the single markMastered below returns a
     * StudyRecordActionDto.
     */
    @POST("smartDictWordRecord/markMasteredBatch")
    suspend fun markMasteredBatch(@Body body: MarkMasteredBatchReq): ApiResponse<Unit>

    @POST("smartDictWordRecord/markMastered")
    suspend fun markMastered(@Body body: MarkMasteredReq): ApiResponse<StudyRecordActionDto>

    @GET("smartDictWordRecord/homeSummaryForMiniApp")
    suspend fun homeSummary(): ApiResponse<HomeSummaryDto>

    @GET("smartDictWordRecord/studyReportForMiniApp")
    suspend fun studyReport(@Query("days") days: Int): ApiResponse<StudyReportDto>

    /**
     * Seven query values, all non-null, are sent on every call; page and pageSize do the paging.
     */
    @GET("smartDictWordRecord/listForMiniApp")
    suspend fun listForMiniApp(
        @Query("mode") mode: String,
        @Query("bookCode") bookCode: String,
        @Query("filter") filter: String,
        @Query("keyword") keyword: String,
        @Query("sortMode") sortMode: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<WordRecordListDto>

    @POST("smartDictWordRecord/recordStudy")
    suspend fun recordStudy(@Body body: RecordStudyReq): ApiResponse<StudyRecordActionDto>

    /**
     * Both duration calls reply with ApiResponse<Unit>; the batch form takes one
     * ReportStudyDurationBatchReq instead of a single report.
     */
    @POST("smartDictWordRecord/reportStudyDurationBatch")
    suspend fun reportStudyDurationBatch(@Body body: ReportStudyDurationBatchReq): ApiResponse<Unit>

    @POST("smartDictWordRecord/reportStudyDuration")
    suspend fun reportStudyDuration(@Body body: ReportStudyDurationReq): ApiResponse<Unit>

    /**
     * Returns ApiResponse<Any?>, so the new favorite state is not reported back in typed form.
     */
    @POST("smartDictWordRecord/toggleFavorite")
    suspend fun toggleFavorite(@Body body: ToggleFavoriteReq): ApiResponse<Any?>

    /** Preview stand-in: see previewApi. */
    object Mock : SmartDictWordRecordApi by previewApi(SmartDictWordRecordApi::class.java)
}
