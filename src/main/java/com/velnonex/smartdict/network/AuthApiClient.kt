/*
 * Runs SmartAuthApi's authentication endpoints, which return raw bodies, and turns each response
 * into a typed ApiResponse. Each public function hands its Call and a cached response Type to
 * execute. execute runs the call blocking on the IO dispatcher, throws IOException for a non-2xx
 * status or an empty body, and parses the text with NetworkModule.parseJson. Business failures
 * carried in code or msg are returned to the caller unchanged.
 */
package com.velnonex.smartdict.network

import com.google.gson.reflect.TypeToken
import com.velnonex.smartdict.network.api.SmartAuthApi
import com.velnonex.smartdict.network.model.LoginResponseDto
import com.velnonex.smartdict.network.model.PasswordLoginReq
import com.velnonex.smartdict.network.model.PhoneLoginReq
import com.velnonex.smartdict.network.model.SendPhoneLoginCodeReq
import com.velnonex.smartdict.network.model.WechatQrLoginSignDto
import com.velnonex.smartdict.network.model.WeixinAppLoginReq
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import java.io.IOException
import java.lang.reflect.Type

internal object AuthApiClient {

    /**
     * lazy defers creating the Retrofit service until the first request.
     */
    private val api: SmartAuthApi by lazy { NetworkModule.create(SmartAuthApi::class.java) }

    // 显式缓存各响应的泛型 Type
    private val loginResponseType = object : TypeToken<ApiResponse<LoginResponseDto>>() {}.type
    /**
     * Anonymous TypeToken subclasses keep the generic argument that a plain class literal would
     * lose, which the Gson factory needs to pick the data adapter.
     */
    private val anyResponseType = object : TypeToken<ApiResponse<Any>>() {}.type
    private val qrLoginSignResponseType = object : TypeToken<ApiResponse<WechatQrLoginSignDto>>() {}.type

    /**
     * 统一执行并返回 ApiResponse<T>
     */
    private suspend fun <T> execute(call: Call<ResponseBody>, type: Type): ApiResponse<T> =
        withContext(Dispatchers.IO) {
            // A Retrofit Call can run only once, so every public function must pass a fresh Call
            // from api.
            val response = call.execute()
            // The success or error body is read once and closed by use. For example, a 401 with
            // body "denied" is thrown as "HTTP 401: denied".
            val body = (response.body() ?: response.errorBody())?.use { it.string() }.orEmpty()
            if (!response.isSuccessful) {
                val tail = body.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
                throw IOException("HTTP ${response.code()}$tail")
            }
            if (body.isBlank()) {
                throw IOException("HTTP ${response.code()} empty body")
            }
            val parsed: ApiResponse<T> = NetworkModule.parseJson(body, type)
            // 业务成功/失败由 UI 自行判断（message/data），这里不强制抛错，便于显示服务端文案
            parsed
        }

    suspend fun passwordLogin(req: PasswordLoginReq): ApiResponse<LoginResponseDto> {
        return execute(api.passwordLogin(req), loginResponseType)
    }

    suspend fun phoneLogin(req: PhoneLoginReq): ApiResponse<LoginResponseDto> {
        return execute(api.phoneLogin(req), loginResponseType)
    }

    suspend fun sendPhoneLoginCode(req: SendPhoneLoginCodeReq): ApiResponse<Any> {
        return execute(api.sendPhoneLoginCode(req), anyResponseType)
    }

    suspend fun wechatQrLoginSign(): ApiResponse<WechatQrLoginSignDto> {
        return execute(api.wechatQrLoginSign(), qrLoginSignResponseType)
    }

    suspend fun weixinAppLogin(req: WeixinAppLoginReq): ApiResponse<LoginResponseDto> {
        return execute(api.weixinAppLogin(req), loginResponseType)
    }
}
