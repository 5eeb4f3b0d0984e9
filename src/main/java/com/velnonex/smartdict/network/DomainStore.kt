/*
 * Holds the ordered API host list used for failover, starting from the built-in defaults. load
 * installs the persistence callback and takes the stored hosts if any survive normalize. update
 * swaps in a new normalized list and persists it only when it is non-empty and different. Both
 * fields are volatile and replaced whole. Updates made before load change memory but reach only
 * the no-op callback.
 */
package com.velnonex.smartdict.network

/**
 * 运行时 API 域名列表与持久化。
 *
 * 默认使用内置域名；启动时通过 [load] 恢复已存储的列表并注入持久化回调，
 * [update] 收到服务端下发的域名后更新内存列表并回调持久化。
 *
 * 内存列表用 volatile 保证跨线程可见。
 */
object DomainStore {

    /** 持久化存储键 */
    const val STORAGE_KEY: String = "api_domains"

    /**
     * Also the fallback for primaryHost when the list has no first entry.
     */
    private val DEFAULT: List<String> = listOf("api-primary.example", "api-backup.example")

    @Volatile
    private var hosts: List<String> = DEFAULT

    @Volatile
    private var persist: (List<String>) -> Unit = {}

    /** 恢复已持久化的域名并接通持久化通道。stored 为已存储域名列表（可为 null），persist 在列表更新时回调落盘 */
    fun load(stored: List<String>?, persist: (List<String>) -> Unit) {
        this.persist = persist
        // Null or all-blank input keeps the defaults; ["a", " a ", ""] becomes ["a"].
        val domains = stored.orEmpty().normalize()
        if (domains.isNotEmpty()) hosts = domains
    }

    /** 当前有序域名列表（故障转移顺序） */
    fun getHosts(): List<String> = hosts

    /** 首选（当前生效）域名，列表为空时回退到启动默认首项 */
    val primaryHost: String
        get() = hosts.firstOrNull() ?: DEFAULT.first()

    /** 去除首尾空白、过滤空值并去重 */
    fun List<String>.normalize(): List<String> =
        map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /** 用服务端下发的域名列表替换内存列表并持久化。域名相同或为空时跳过。 */
    fun update(domains: List<String>) {
        val normalized = domains.normalize()
        // List equality depends on order, so the same hosts in a new order count as a change and
        // are persisted.
        if (normalized.isNotEmpty() && normalized != hosts) {
            hosts = normalized
            // A throwing callback is ignored; the in-memory list has already changed.
            runCatching { persist(normalized) }
        }
    }
}
