/*
 * Turns a tap on a home-screen shortcut into one action, chosen by the integer type fixed when the
 * listener is built. Most branches first record the click through the fragment's trackItemClick
 * and then open a screen. The recent-words and add-buddy branches check login first and show the
 * logged-out state instead of opening anything. Services come from ServiceManager through safe
 * calls, so a service that is not registered turns the tap into a no-op.
 */
package com.velnonex.smartdict.home

import android.view.View

import com.velnonex.smartdict.R
import com.velnonex.smartdict.account.IUserService
import com.velnonex.smartdict.baselib.ServiceManager
import com.velnonex.smartdict.buddy.IBuddyService
import com.velnonex.smartdict.word.IWordService
import com.velnonex.smartdict.word.WordListLaunch

/**
 * 快捷入口点击监听器
 * 类型说明：
 * 0: 账号
 * 1: 提醒
 * 2: 最近背过词本
 * 3: 易错词本
 * 4: 收藏词本
 * 5: 已掌握词本
 * 其他: 添加搭子
 */
class HomeClickListener(
    private val fragment: HomeFragment,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                // 账号服务
                val userService = ServiceManager.getService(IUserService::class.java)
                // Type 0 records no click and only initialises the account service with the
                // fragment's context.
                userService?.init(fragment.requireContext())
            }

            1 -> {
                // 提醒
                fragment.onActiveBookClick()
            }

            2 -> {
                // 最近背过词本
                fragment.trackItemClick("recent_all", emptyMap())
                // The click is recorded before this check, so taps made while logged out are still
                // tracked.
                if (!fragment.isUserLoggedIn()) {
                    fragment.showLoggedOutState()
                    return
                }
                // Unlike types 3 to 5, this branch builds its WordListLaunch inline and calls
                // IWordService directly instead of going through fragment.launchWordList.
                ServiceManager.getService(IWordService::class.java)?.openWordList(
                    fragment.requireContext(),
                    WordListLaunch(
                        title = "最近背过",
                        listMode = "recent"
                    )
                )
            }

            3 -> {
                // 易错词本
                fragment.trackItemClick("mistake_words", emptyMap())
                fragment.launchWordList(WordListLaunch.mistakeLaunch())
            }

            4 -> {
                // 收藏词本
                fragment.trackItemClick("favorite_words", emptyMap())
                fragment.launchWordList(WordListLaunch.favoriteLaunch())
            }

            5 -> {
                // 已掌握词本
                fragment.trackItemClick("mastered_words", emptyMap())
                // This uses the same "recent" list mode as type 2, narrowed by a "mastered"
                // filter, with a title taken from a string resource.
                fragment.launchWordList(
                    WordListLaunch(
                        title = fragment.getString(R.string.yanbiexinci_yizhangwo),
                        listMode = "recent"
                    ).withFilter("mastered")
                )
            }

            else -> {
                // 添加搭子
                fragment.trackItemClick("add_buddy", emptyMap())
                if (!fragment.isUserLoggedIn()) {
                    fragment.showLoggedOutState()
                    return
                }
                // The else branch catches every type outside 0 to 5, negative values included.
                ServiceManager.getService(IBuddyService::class.java)?.openTab(fragment.requireContext(), "sent")
            }
        }
    }
}
