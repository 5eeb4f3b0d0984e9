package com.velnonex.smartdict.account

/**
 * 微信服务门面接口
 */
interface IWeChatService {

    /** 微信是否已安装 */
    val isInstalled: Boolean

    /** 微信 API 是否可用 */
    val isApiAvailable: Boolean

    /**
     * 拉起微信支付
     *
     * @param params 支付参数
     */
    suspend fun pay(params: WeChatPayParams): WeChatPayResult

    /**
     * 分享文字到微信好友
     *
     * @param text 分享内容
     */
    fun shareText(text: String): Boolean

    /**
     * 验证微信回调签名
     *
     * @param appId AppId
     * @param nonceStr 随机串
     * @param timeStamp 时间戳
     * @param sign 签名
     * @param body 签名原文
     * @return 验签是否通过
     */
    fun verifySignature(
        appId: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
        body: ByteArray?
    ): Boolean

    /**
     * 设置 AppId
     */
    fun setAppId(appId: String)

    /** 获取 OpenId */
    fun getOpenId(): String
}
