/*
 * Forwards tracking calls to one swappable Backend held in a volatile field, so a backend set on
 * one thread is seen by callers on others. Calls with a blank key or name are dropped, and every
 * call does nothing while no backend is set. Context values go through setValue, which trims them
 * and caps them at 200 characters. trackAction, setActiveBook and setLoginState build on setValue
 * and clearKey to keep related keys consistent.
 */
package com.velnonex.smartdict.baselib.apm

/**
 * APM tracking facade. The concrete backend is injected via [setBackend];
 * calls are ignored while no backend is set.
 */
object ApmTracker {
    interface Backend {
        fun sendEvent(event: String)
        fun putString(key: String, value: String)
        fun removeKey(key: String)
        fun sendError(type: String, message: String)
    }

    @Volatile
    private var backend: Backend? = null

    /**
     * 向 APM 上报一个轻量自定义事件，只发事件名，不附带业务数据。
     * 空/空白 `event` 直接忽略。
     */
    fun trackEvent(event: String) {
        if (event.isNullOrBlank()) return
        backend?.sendEvent(event)
    }

    fun setBackend(backend: Backend?) {
        this.backend = backend
    }

    fun setValue(key: String, value: String) {
        if (key.isNullOrBlank()) return
        // Leading and trailing blanks are removed before the 200-character cap, so padding never
        // uses up the limit.
        val safeValue = value.trim()
        backend?.putString(key, safeValue.take(200))
    }

    fun trackAction(name: String, detail: String) {
        if (name.isNullOrBlank()) return
        setValue("last_action", name)
        // A blank detail removes the previous detail, so it is not paired with the new action.
        if (detail.isNullOrBlank()) clearKey("last_action_detail")
        else setValue("last_action_detail", detail)
    }

    fun clearKey(key: String) {
        if (key.isNullOrBlank()) return
        backend?.removeKey(key)
    }

    fun reportError(type: String, message: String) {
        if (type.isNullOrBlank()) return
        backend?.sendError(type, message.trim().take(200))
    }

    /** 标记当前活跃的卡包；`bookName` 为空白时用 `bookCode` 代替。 */
    fun setActiveBook(bookCode: String, bookName: String) {
        if (bookCode.isNullOrBlank()) {
            clearKey("active_book_code")
            if (bookName.isNullOrBlank()) clearKey("active_book_name") else setValue("active_book_name", bookName)
            return
        }
        setValue("active_book_code", bookCode)
        setValue("active_book_name", bookName.ifBlank { bookCode })
    }

    fun setLoginState(userId: Int, hasLogin: Boolean) {
        setValue("is_login", if (hasLogin) "1" else "0")
        // user_id is kept only for a logged-in user with a positive id, so (0, true) stores
        // is_login=1 but removes user_id.
        if (hasLogin && userId > 0) setValue("user_id", userId.toString()) else clearKey("user_id")
    }
}
