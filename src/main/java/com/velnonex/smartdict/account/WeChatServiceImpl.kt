/*
 * Implements IWeChatService by forwarding each member to WeChatAuthManager, except pay, which goes
 * to WeChatPayManager.startPay. Both properties are read again on every access rather than stored.
 */
package com.velnonex.smartdict.account

object WeChatServiceImpl : IWeChatService {
    override val isInstalled: Boolean get() = WeChatAuthManager.isWeixinInstalled()

    override val isApiAvailable: Boolean get() = WeChatAuthManager.isMobileAppReady

    override fun setMiniProgramGhId(ghId: String) {
        WeChatAuthManager.setMiniProgramGhId(ghId)
    }

    override fun getMiniProgramGhId(): String = WeChatAuthManager.getMiniProgramGhId()

    override fun launchMiniProgram(path: String): Boolean = WeChatAuthManager.launchMiniProgram(path)

    override fun shareMiniProgram(
        title: String,
        description: String,
        path: String,
        h5Url: String,
        thumbData: ByteArray?
    ): Boolean = WeChatAuthManager.shareMiniProgram(title, description, path, h5Url, thumbData)

    /**
     * Suspends until the pending payment is completed with a result.
     */
    override suspend fun pay(params: WeChatPayParams): WeChatPayResult = WeChatPayManager.startPay(params)
}
