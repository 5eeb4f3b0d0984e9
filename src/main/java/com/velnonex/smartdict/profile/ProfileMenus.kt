/*
 * Builds a new mutable list of profile menu entries in fixed display order, taking the notify
 * entry's dot and the about entry's version subtitle from the arguments, then optionally trimming
 * entries.
 */
package com.velnonex.smartdict.profile

object ProfileMenus {
    @JvmStatic
    fun createMenus(
        appVersion: String,
        notifyDot: Boolean,
        studyAndFeedbackOnly: Boolean,
    ): ArrayList<ProfileMenuItem> {
        val menus = arrayListOf(
            ProfileMenuItem(id = "payHistory", icon = "🧾", title = "购买记录"),
            ProfileMenuItem(id = "settings", icon = "⚙️", title = "学习设置"),
            ProfileMenuItem(id = "report", icon = "📊", title = "学习报告"),
            ProfileMenuItem(id = "notify", icon = "🔔", title = "消息通知", showDot = notifyDot),
            ProfileMenuItem(id = "feedback", icon = "💬", title = "用户反馈"),
            ProfileMenuItem(id = "about", icon = "ℹ️", title = "关于平台", subtitle = "v$appVersion"),
        )
        if (studyAndFeedbackOnly) {
            // Drops payHistory and notify, leaving four entries in order: settings, report,
            // feedback, about.
            menus.removeAll { it.id == "payHistory" || it.id == "notify" }
        }
        return menus
    }
}
