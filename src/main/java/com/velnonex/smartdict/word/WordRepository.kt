/*
 * A singleton gives the word-study screens suspend calls for two network APIs, both created on
 * first use. Each call wraps one request in suspendRunCatching and checks the response's isSuccess
 * flag. On success it returns the response data, and otherwise it returns null, or false from
 * toggleFavorite. A thrown exception ends the same way, so callers cannot tell a rejected request
 * from a network failure. The object keeps no state besides the two APIs and needs no order of
 * calls.
 */
package com.velnonex.smartdict.word

import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.api.SmartDictWordApi
import com.velnonex.smartdict.network.api.SmartDictWordRecordApi
import com.velnonex.smartdict.network.model.GenerateAdvancedReq
import com.velnonex.smartdict.network.model.RecordStudyReq
import com.velnonex.smartdict.network.model.ReportWordAdvancedReq
import com.velnonex.smartdict.network.model.ReportWordAdvancedResp
import com.velnonex.smartdict.network.model.StudyRecordActionDto
import com.velnonex.smartdict.network.model.StudyWordBatchDto
import com.velnonex.smartdict.network.model.StudyWordDetailDto
import com.velnonex.smartdict.network.model.ToggleFavoriteReq
import com.velnonex.smartdict.network.model.UnlockAdvancedReq
import com.velnonex.smartdict.network.model.UnlockAdvancedResp
import com.velnonex.smartdict.network.model.WordAdvancedDto
import com.velnonex.smartdict.network.NetworkModule

/**
 * 背词业务仓储
 */
object WordRepository {
    /**
     * Created on first access. An exception from the factory happens inside suspendRunCatching, so
     * it becomes a null or false result, and lazy tries the initializer again on the next call.
     */
    val wordApi: SmartDictWordApi by lazy {
        NetworkModule.create(SmartDictWordApi::class.java)
    }

    /**
     * Serves study recording and favorite toggling, while every other call goes through wordApi.
     * It is built lazily in the same way as wordApi.
     */
    private val recordApi: SmartDictWordRecordApi by lazy {
        NetworkModule.create(SmartDictWordRecordApi::class.java)
    }

    /**
     * A null startSortOrder is passed to the API unchanged, so the caller decides where the batch
     * begins.
     */
    suspend fun fetchBatch(bookCode: String, limit: Int, startSortOrder: Int?): StudyWordBatchDto? = suspendRunCatching {
        val resp = wordApi.getStudyWordBatch(bookCode, limit, startSortOrder)
        if (resp.isSuccess) resp.data else null
    }.getOrNull()

    suspend fun fetchReviewBatch(limit: Int): StudyWordBatchDto? = suspendRunCatching {
        // The second argument is always 0, so only limit changes from call to call.
        val resp = wordApi.getReviewDueWordBatch(limit, 0)
        if (resp.isSuccess) resp.data else null
    }.getOrNull()

    suspend fun fetchWordDetail(wordId: Int): StudyWordDetailDto? = suspendRunCatching {
        val resp = wordApi.getWordDetail(wordId)
        if (resp.isSuccess) resp.data else null
    }.getOrNull()

    suspend fun generateAdvanced(wordId: Int): WordAdvancedDto? = suspendRunCatching {
        val resp = wordApi.generateAdvanced(GenerateAdvancedReq(wordId))
        if (resp.isSuccess) resp.data else null
    }.getOrNull()

    /**
     * The nullable result, bookCode and sortOrder go into RecordStudyReq as they are, with no
     * checks here.
     */
    suspend fun recordStudy(wordId: Int, result: String?, bookCode: String?, sortOrder: Int?, reviewMode: Boolean): StudyRecordActionDto? = suspendRunCatching {
        val resp = recordApi.recordStudy(RecordStudyReq(wordId, result, bookCode, sortOrder, reviewMode))
        if (resp.isSuccess) resp.data else null
    }.getOrNull()

    suspend fun reportWordAdvanced(wordId: Int, issueTypes: List<String>, feedbackText: String, refetch:Boolean): ReportWordAdvancedResp? = suspendRunCatching {
        val resp = wordApi.reportWordAdvanced(ReportWordAdvancedReq(wordId, issueTypes, feedbackText, refetch))
        if (resp.isSuccess) resp.data else null
    }.getOrNull()

    suspend fun toggleFavorite(wordId: Int, favorite: Boolean?): Boolean = suspendRunCatching {
        val resp = recordApi.toggleFavorite(ToggleFavoriteReq(wordId, favorite))
        // Only the success flag counts and any response data is dropped, so false covers both a
        // rejected request and an exception.
        resp.isSuccess
    }.getOrElse { false }

    suspend fun unlockAdvanced(wordId: Int): UnlockAdvancedResp? = suspendRunCatching {
        val resp = wordApi.unlockAdvanced(UnlockAdvancedReq(wordId))
        if (resp.isSuccess) resp.data else null
    }.getOrNull()
}
