/*
 * Sends password, phone-code and WeChat login requests, and requests for phone codes, through the
 * auth API client, and returns each outcome as a Result. Where the endpoint takes a request
 * object, the call builds one carrying the numeric app id. It then checks the response wrapper and
 * throws IllegalStateException with the server message, or a fixed fallback text, when the call
 * did not succeed. Callers get either the payload or a failure and never handle the wrapper
 * themselves.
 */
package com.velnonex.smartdict.account

import com.velnonex.smartdict.baselib.util.ClientContext
import com.velnonex.smartdict.baselib.util.suspendRunCatching
import com.velnonex.smartdict.network.ApiResponse
import com.velnonex.smartdict.network.AuthApiClient
import com.velnonex.smartdict.network.model.LoginResponseDto
import com.velnonex.smartdict.network.model.PasswordLoginReq
import com.velnonex.smartdict.network.model.PhoneLoginReq
import com.velnonex.smartdict.network.model.SendPhoneLoginCodeReq
import com.velnonex.smartdict.network.model.WechatQrLoginSignDto
import com.velnonex.smartdict.network.model.WeixinAppLoginReq

object AuthRepository {
    /**
     * This is parsed once, when the object is first used, and a non-numeric APP_ID throws
     * NumberFormatException at that point.
     */
    private val appId = ClientContext.APP_ID.toInt()

    /**
     * suspendRunCatching turns thrown network errors and server-side failures into Result.failure, so
     * callers only need to check the Result.
     */
    suspend fun passwordLogin(account: String, password: String): Result<LoginResponseDto> = suspendRunCatching {
        val response = AuthApiClient.passwordLogin(
            PasswordLoginReq(
                appId = appId,
                account = account,
                password = password,
            ),
        )
        // A success flag alone is not enough: a response with a missing data body also counts as a
        // failure, so the returned Result never holds null.
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.msg ?: "登录失败")
        }
        response.data
    }

    suspend fun phoneLogin(phone: String, code: String): Result<LoginResponseDto> = suspendRunCatching {
        val response = AuthApiClient.phoneLogin(
            PhoneLoginReq(
                appId = appId,
                phone = phone,
                code = code,
            ),
        )
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.msg ?: "登录失败")
        }
        response.data
    }

    suspend fun sendPhoneCode(phone: String): Result<Unit> = suspendRunCatching {
        val response = AuthApiClient.sendPhoneLoginCode(
            SendPhoneLoginCodeReq(
                appId = appId,
                phone = phone,
            ),
        )
        // Only the success flag is checked here, because any payload is ignored and the call
        // returns Unit.
        if (!response.isSuccess) {
            throw IllegalStateException(response.msg ?: "发送失败")
        }
        Unit
    }

    /**
     * This endpoint takes no arguments, so the app id is not sent with it.
     */
    suspend fun wechatQrLoginSign(): Result<WechatQrLoginSignDto> = suspendRunCatching {
        val response = AuthApiClient.wechatQrLoginSign()
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.msg ?: "获取扫码登录签名失败")
        }
        response.data
    }

    suspend fun weixinAppLogin(code: String): Result<LoginResponseDto> = suspendRunCatching {
        val response = AuthApiClient.weixinAppLogin(
            WeixinAppLoginReq(
                appId = appId,
                code = code,
            ),
        )
        if (!response.isSuccess || response.data == null) {
            throw IllegalStateException(response.msg ?: "微信登录失败")
        }
        response.data
    }
}
