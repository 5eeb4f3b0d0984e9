/*
 * Contract for creating the home screen fragment and removing a buddy from the locally cached home
 * dashboard.
 */
package com.velnonex.smartdict.home

interface IHomeService {
    fun createHomeFragment(): HomeFragment
    /** 从本地首页缓存移除该搭子 */
    fun removeBuddyFromCache(buddyId: Int)
}
