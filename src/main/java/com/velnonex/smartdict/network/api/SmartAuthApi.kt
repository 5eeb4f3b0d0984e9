/*
 * Exposes the login endpoints as plain Retrofit Calls of raw ResponseBody, so nothing is parsed
 * here and HTTP errors do not throw. The caller executes or enqueues each Call, checks the status,
 * decodes the body itself and closes it.
 */
package com.velnonex.smartdict.network.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

import com.velnonex.smartdict.network.model.PasswordLoginReq
import com.velnonex.smartdict.network.model.PhoneLoginReq
import com.velnonex.smartdict.network.model.SendPhoneLoginCodeReq
import com.velnonex.smartdict.network.model.WeixinAppLoginReq

import okhttp3.ResponseBody

import retrofit2.Call

interface SmartAuthApi {
    @POST("smartUserProfile/passwordLogin")
    fun passwordLogin(@Body req: PasswordLoginReq): Call<ResponseBody>

    @POST("smartUserProfile/sendPhoneLoginCode")
    fun sendPhoneLoginCode(@Body req: SendPhoneLoginCodeReq): Call<ResponseBody>

    @POST("smartUserProfile/phoneLogin")
    fun phoneLogin(@Body req: PhoneLoginReq): Call<ResponseBody>

    /**
     * Takes no body or parameters; a Call instance can run only once, so repeating the request
     * needs clone().
     */
    @GET("smartUserProfile/wechatQrLoginSign")
    fun wechatQrLoginSign(): Call<ResponseBody>

    @POST("smartUserProfile/weixinAppLogin")
    fun weixinAppLogin(@Body req: WeixinAppLoginReq): Call<ResponseBody>
}
