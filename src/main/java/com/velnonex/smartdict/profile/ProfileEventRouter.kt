package com.velnonex.smartdict.profile

import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import m0.c2_2
import n.p3_2

// ProfileEventRouter — 统一处理多处回调
//   onMenuItemClick: kind=0 时 target=ProfilePanelActivity（全部标为已读），其他 kind 时 target=DebugActivity
//   a()            : target=ProfileActivity，重新加载
//   c()            : target=EditProfileSheet，处理选中的图片
//   n()            : target=ViewGroup，应用系统栏 insets
internal class ProfileEventRouter(
    private val target: Any,
    private val kind: Int
) : p3_2, f.b_2, m0.s_2, o1.j {
    /**
     * Returns true only for consumed items. For kind 0 that is only mark_all_read.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (kind) {
            0 -> {
                val activity = target as ProfilePanelActivity
                if (item.itemId == R.id.mark_all_read) {
                    activity.lifecycleScope.launch { markAllNotificationsFromToolbar(activity) }
                    true
                } else false
            }
            else -> DebugActivity.onMenuItemClicked(target as DebugActivity, item)
        }
    }

    override fun n(view: View, insets: c2_2): c2_2 {
        val container = target as ViewGroup
        // 7 = 系统栏类型掩码；顶部留给 view，底部留给容器
        val bars = insets.a.f(7)
        // Only the view's top padding and the container's bottom padding change. All other sides
        // keep their current values.
        view.setPadding(view.paddingLeft, bars.b, view.paddingRight, view.paddingBottom)
        container.setPadding(
            container.paddingLeft, container.paddingTop, container.paddingRight, bars.d
        )
        // The insets are passed on unconsumed.
        return insets
    }

    override fun a() {
        (target as ProfileActivity).reload(true, true)
    }

    override fun c(result: Any?) {
        // result must be a non-null Uri, or the cast throws.
        EditProfileSheet.onImagePicked(target as EditProfileSheet, result as Uri)
    }
}
