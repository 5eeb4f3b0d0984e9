/*
 * Adapts one object to four callbacks, casting the untyped target differently in each: toolbar
 * menu clicks, pull-to-refresh, activity results and window insets. Only onMenuItemClick looks at
 * kind. Every other callback assumes its own target type, so an instance only works for the
 * callback its target fits.
 */
package com.velnonex.smartdict.profile

import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velnonex.smartdict.R

// ProfileEventRouter — 统一处理多处回调
//   onMenuItemClick: kind=0 时 target=ProfilePanelActivity（全部标为已读），其他 kind 时 target=DebugActivity
//   onRefresh()          : target=ProfileActivity，重新加载
//   onActivityResult()   : target=EditProfileSheet，处理选中的图片
//   onApplyWindowInsets(): target=ViewGroup，应用系统栏 insets
internal class ProfileEventRouter(
    private val target: Any,
    private val kind: Int
) : Toolbar.OnMenuItemClickListener, ActivityResultCallback<Any?>, OnApplyWindowInsetsListener,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * Returns true only for consumed items. For kind 0 that is only action_mark_all_read.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (kind) {
            0 -> {
                val activity = target as ProfilePanelActivity
                if (item.itemId == R.id.action_mark_all_read) {
                    activity.markAllNotificationsFromToolbar()
                    true
                } else false
            }
            else -> DebugActivity.onMenuItemClicked(target as DebugActivity, item)
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val container = target as ViewGroup
        // 系统栏 insets；顶部留给 view，底部留给容器
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // setPadding replaces the padding rather than adding to it, so repeated inset passes do
        // not stack up. The existing left and right padding are kept.
        view.setPadding(view.paddingLeft, bars.top, view.paddingRight, view.paddingBottom)
        container.setPadding(
            container.paddingLeft, container.paddingTop, container.paddingRight, bars.bottom
        )
        // Insets are returned unconsumed, so descendant views still receive them.
        return insets
    }

    override fun onRefresh() {
        (target as ProfileActivity).loadData(true, true)
    }

    override fun onActivityResult(result: Any?) {
        // The result must be a Uri; it is passed to the sheet's image handler together with the
        // sheet.
        EditProfileSheet.onImagePicked(target as EditProfileSheet, result as Uri)
    }
}
