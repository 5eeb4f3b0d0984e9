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
     * 拉起微信小程序的指定页面
     *
     * @param path 小程序页面路径
     * @return 是否已发出拉起请求
     */
    fun launchMiniProgram(path: String): Boolean

    /**
     * 分享小程序卡片到微信好友
     *
     * @param title 卡片标题
     * @param description 卡片描述
     * @param path 小程序页面路径
     * @param h5Url 低版本微信打开的网页地址
     * @param thumbData 缩略图数据
     * @return 是否已发出分享请求
     */
    fun shareMiniProgram(
        title: String,
        description: String,
        path: String,
        h5Url: String,
        thumbData: ByteArray?
    ): Boolean

    /**
     * 设置小程序原始 ID（gh_ 开头）
     */
    fun setMiniProgramGhId(ghId: String)

    /** 获取小程序原始 ID */
    fun getMiniProgramGhId(): String
}
