/*
 * Routes a single click to one of six handlers chosen by kind, casting the untyped target and
 * extra to the types that branch needs. Callers choose the kind and supply matching objects, and a
 * mismatched pair only shows up at click time as a ClassCastException.
 */
package com.velnonex.smartdict.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velnonex.smartdict.baselib.util.ToastUtils
import com.velnonex.smartdict.network.model.StudySettingsDto
import kotlinx.coroutines.launch

// ActionClickListener — 按 kind 分派点击：
//   0 关于弹窗动作 / 1 复制文本 / 2 目标设置 / 3 菜单项 / 4 通知条目 / 其他 会员方案
internal class ActionClickListener(
    private val target: Any?,
    private val kind: Int,
    private val extra: Any?
) : View.OnClickListener {

    /**
     * Same as the primary constructor, with kind and target swapped; the callback is stored as
     * extra.
     */
    constructor(kind: Int, target: Any?, callback: Function1<*, *>) : this(target, kind, callback)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val dialog = target as AboutPlatformDialog
                val action = extra as suspend () -> Unit
                // The suspend action runs in the dialog view's lifecycleScope, so it is cancelled
                // once that view's lifecycle is destroyed.
                dialog.viewLifecycleOwner.lifecycleScope.launch { action() }
            }
            1 -> {
                val ctx = target as Context
                val toCopy = extra as String
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Replaces the current clipboard content with a plain-text clip labelled "text",
                // then confirms with a toast.
                cm.setPrimaryClip(ClipData.newPlainText("text", toCopy))
                ToastUtils.show(ctx, "已复制")
            }
            2 -> CustomGoalBottomSheet.onSettingsClick(target as CustomGoalBottomSheet, extra as StudySettingsDto)
            3 -> (extra as (ProfileMenuItem) -> Unit)(target as ProfileMenuItem)
            4 -> ProfilePanelActivity.NotificationAdapter.VH.onItemClick(
                target as ProfilePanelActivity.NotificationAdapter.VH,
                extra as (Any?) -> Unit
            )
            else -> (extra as (VipPlan) -> Unit)(target as VipPlan)
        }
    }
}
