/*
 * Holds process-wide client values (app version, channel, region, install id, timezone, flags) in
 * volatile fields and turns them into request header pairs in getHeaders. Setters are meant to
 * fill the fields at startup. getHeaders reads whatever is current, so headers built before init
 * or refreshTimezone carry the defaults.
 */
package com.velnonex.smartdict.baselib.util

import java.util.TimeZone

/**
 * 客户端上下文信息。
 */
object ClientContext {

    const val APP_ID = "30001"
    const val PLATFORM = "android"

    /**
     * Stays "1.0.0" until init is called.
     */
    @Volatile private var appVersion: String = "1.0.0"
        private set

    fun getAppVersion(): String = appVersion

    /** 应用渠道号，非空时写入请求头。 */
    @Volatile var channel: String = ""
        private set

    /** 当前用户地区，默认 CN */
    @Volatile var isp: String = "CN"
        internal set

    @Volatile var cachedTimezone: String = ""
        private set

    /** 客户端时区偏移（东八区为正，分钟） */
    @Volatile var cachedOffsetEastMin: Int = FALLBACK_OFFSET_EAST_MIN
        private set

    /** 安装标识，未设置时为空串。 */
    @Volatile var deviceId: String = ""
        private set

    /** 是否屏蔽会员购买。 */
    @Volatile private var blockVipPurchase: Boolean = false

    fun isBlockVipPurchase(): Boolean = blockVipPurchase

    fun setBlockVipPurchase(blocked: Boolean) {
        blockVipPurchase = blocked
    }

    /** 讯飞语音服务的 AppId */
    @Volatile var iflytekAppId: String = ""
        private set

    private const val FALLBACK_TIMEZONE = "Asia/Shanghai"
    /**
     * Minutes east of UTC, the same unit that refreshTimezone produces.
     */
    private const val FALLBACK_OFFSET_EAST_MIN = 480 // UTC+8

    /** 初始化版本号 */
    fun init(appVersion: String) {
        this.appVersion = appVersion
    }

    /** 设置安装标识 */
    fun setInstallId(installId: String) {
        deviceId = installId
    }

    /** 初始化讯飞 appId */
    fun initIflytekAppId() {
        iflytekAppId = "YOUR_IFLYTEK_APP_ID"
    }

    /** 设置渠道 */
    fun setChannelHuawei() {
        channel = "huawei"
    }

    /** 设置更新标记 */
    fun setUpdateCodeFlag() {
        updateCode = 1
    }

    /**
     * The LinkedHashMap keeps insertion order: app id, version and platform first, then optional
     * channel, update code and timezone, with the offset last.
     */
    fun getHeaders(): LinkedHashMap<String, String> {
        val headers = linkedMapOf(
            "X-App-Id" to APP_ID,
            "x-app-version" to appVersion,
            "x-platform" to PLATFORM,
        )
        if (channel.isNotBlank()) headers["x-channel"] = channel
        // updateCode stays 0 until setUpdateCodeFlag sets it to 1, so this header only appears
        // after that call.
        if (updateCode > 0) headers["x-update-code"] = updateCode.toString()
        // X-Timezone is left out until refreshTimezone has run. X-Timezone-Offset is always sent
        // and falls back to 480.
        if (cachedTimezone.isNotBlank()) headers["X-Timezone"] = cachedTimezone
        headers["X-Timezone-Offset"] = cachedOffsetEastMin.toString()
        return headers
    }

    /** 更新标记，大于 0 时写入请求头 */
    @Volatile private var updateCode: Int = 0

    fun refreshTimezone() {
        // A failing or blank zone id falls back to FALLBACK_TIMEZONE.
        cachedTimezone = runCatching { TimeZone.getDefault().id.trim() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: FALLBACK_TIMEZONE
        cachedOffsetEastMin = runCatching {
            // getOffset includes daylight saving at the current instant. For UTC+8 it returns 28
            // 800 000 ms, which divided by 60 000 gives 480; zones west of UTC give negative
            // values.
            TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        }.getOrDefault(FALLBACK_OFFSET_EAST_MIN)
    }

    /** 存储 ISP 的键 */
    const val ISP_STORAGE_KEY = "isp"

    const val BLOCK_VIP_PURCHASE_STORAGE_KEY = "block_vip_purchase"
}
