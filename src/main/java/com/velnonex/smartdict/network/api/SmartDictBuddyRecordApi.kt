/*
 * Manages buddy records with three paged listing calls, an invite created from a share, a detail
 * lookup and several actions on an existing record. Accept, decline, cancel and remove all post
 * the same BuddyActionReq. They return only ApiResponse<Any?>, so any changed state has to be read
 * back through a list call or getDetail.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.BuddyActionReq
import com.velnonex.smartdict.network.model.BuddyInviteFromShareReq
import com.velnonex.smartdict.network.model.BuddyListDto
import com.velnonex.smartdict.network.model.BuddyRecordDto
import com.velnonex.smartdict.network.model.BuddyToggleSubReq

interface SmartDictBuddyRecordApi {
    /**
     * listBuddies, listSent and listReceived share one paging pair and one result type,
     * BuddyListDto; only the path differs.
     */
    @GET("smartDictBuddyRecord/listBuddiesForMiniApp")
    suspend fun listBuddies(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<BuddyListDto>

    @GET("smartDictBuddyRecord/listSentForMiniApp")
    suspend fun listSent(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<BuddyListDto>

    @GET("smartDictBuddyRecord/listReceivedForMiniApp")
    suspend fun listReceived(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<BuddyListDto>

    /**
     * Unlike the other POST actions here, this one returns a typed BuddyRecordDto rather than
     * Any?.
     */
    @POST("smartDictBuddyRecord/inviteFromShare")
    suspend fun inviteFromShare(@Body req: BuddyInviteFromShareReq): ApiResponse<BuddyRecordDto>

    @POST("smartDictBuddyRecord/acceptInvite")
    suspend fun acceptInvite(@Body req: BuddyActionReq): ApiResponse<Any?>

    @POST("smartDictBuddyRecord/declineInvite")
    suspend fun declineInvite(@Body req: BuddyActionReq): ApiResponse<Any?>

    @POST("smartDictBuddyRecord/cancelInvite")
    suspend fun cancelInvite(@Body req: BuddyActionReq): ApiResponse<Any?>

    @POST("smartDictBuddyRecord/removeBuddyForMiniApp")
    suspend fun removeBuddy(@Body req: BuddyActionReq): ApiResponse<Any?>

    /**
     * Sends BuddyToggleSubReq rather than BuddyActionReq, and the reply carries no typed data, so
     * the new subscription state is not returned by this call.
     */
    @POST("smartDictBuddyRecord/toggleSubscribe")
    suspend fun toggleSubscribe(@Body req: BuddyToggleSubReq): ApiResponse<Any?>

    /**
     * The only read of a single record, keyed by an integer sent as the id query value.
     */
    @GET("smartDictBuddyRecord/getBuddyDetailForMiniApp")
    suspend fun getDetail(@Query("id") id: Int): ApiResponse<BuddyRecordDto>
}
