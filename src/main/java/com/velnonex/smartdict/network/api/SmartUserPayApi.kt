/*
 * Starts an app payment, checks its status by trade number and lists past orders a page at a time.
 * Each request carries an integer app_id query value. The nested Mock object delegates every
 * method to what previewApi returns.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.model.PayHistoryListDto
import com.velnonex.smartdict.network.model.SmartDictAppPayDto
import com.velnonex.smartdict.network.model.SmartDictPayStatusDto
import com.velnonex.smartdict.network.model.SubmitSmartDictPayReq

interface SmartUserPayApi {
    /**
     * app_id goes in the URL query while the order details go in the JSON body; the reply data is
     * typed nullable.
     */
    @POST("smartUserPay/submitSmartDictAppPay")
    suspend fun submitSmartDictAppPay(
        @Query("app_id") appId: Int,
        @Body body: SubmitSmartDictPayReq,
    ): ApiResponse<SmartDictAppPayDto?>

    /**
     * outTradeNo is a non-null String and so is always sent; the status data may come back null.
     */
    @GET("smartUserPay/smartDictPayStatus")
    suspend fun smartDictPayStatus(
        @Query("app_id") appId: Int,
        @Query("outTradeNo") outTradeNo: String,
    ): ApiResponse<SmartDictPayStatusDto?>

    /** 查询支付历史订单。 */
    @GET("smartUserPay/listForMiniApp")
    suspend fun listForMiniApp(
        @Query("app_id") appId: Int,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<PayHistoryListDto>

    /** Preview stand-in: see previewApi. */
    object Mock : SmartUserPayApi by previewApi(SmartUserPayApi::class.java)
}
