/*
 * Reads notifications a page at a time, fetches the unread count and posts a mark-read request.
 * The nested Mock object delegates every method to what previewApi returns for this interface.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.MarkReadReq
import com.velnonex.smartdict.network.model.NotificationListDto
import com.velnonex.smartdict.network.model.UnreadCountDto

interface SmartDictNotificationApi {
    @GET("smartDictNotification/listForMiniApp")
    suspend fun list(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<NotificationListDto>

    @GET("smartDictNotification/unreadCountForMiniApp")
    suspend fun unreadCount(): ApiResponse<UnreadCountDto>

    /**
     * Returns ApiResponse<Any?>, so an updated unread count has to be fetched again with
     * unreadCount.
     */
    @POST("smartDictNotification/markReadForMiniApp")
    suspend fun markRead(@Body req: MarkReadReq): ApiResponse<Any?>

    /** Preview stand-in: see previewApi. */
    object Mock : SmartDictNotificationApi by previewApi(SmartDictNotificationApi::class.java)
}
