/*
 * Handles home refreshes in two ways: the SwipeRefreshLayout callback forces a fresh load, while
 * onRefreshWithBundle redraws the buddy list from the cached dashboard without loading anything.
 */
package com.velnonex.smartdict.home;

import android.os.Bundle;

import com.velnonex.smartdict.account.IUserService;
import com.velnonex.smartdict.baselib.ServiceManager;

import kotlin.collections.EmptyList;

import java.util.List;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// 首页刷新回调：无参时强制刷新，带 record_id 时用缓存的首页数据刷新列表。
public final class HomeRecordLoader implements SwipeRefreshLayout.OnRefreshListener {
    public final HomeFragment fragment;

    public HomeRecordLoader(HomeFragment homeFragment) {
        this.fragment = homeFragment;
    }

    // 收到无参刷新时进入。
    @Override
    public void onRefresh() {
        HomeFragment homeFragment = this.fragment;
        // 强制刷新首页数据。
        homeFragment.loadData(true);
    }

    // 收到带参数的刷新时进入。
    public void onRefreshWithBundle(Bundle bundle) {
        // 仅在带有有效 record_id 时刷新。
        int recordId = bundle.getInt("record_id", 0);
        // A bundle without the key yields the default 0, so the method does nothing; the id's
        // value is not used beyond this check.
        if (recordId > 0) {
            IUserService userService = ServiceManager.getService(IUserService.class);
            // With no user service registered, the cache is read for account id 0.
            int accountId = userService != null ? userService.getUserId() : 0;
            List buddies = null;
            HomeDashboard homeDashboard = HomeRepository.INSTANCE.readCachedDashboard(accountId);
            if (homeDashboard != null) {
                buddies = homeDashboard.getBuddies();
            }
            // A missing cached dashboard and a null buddy list both become an empty list, so
            // renderBuddies never receives null.
            if (buddies == null) {
                buddies = EmptyList.INSTANCE;
            }
            // 用缓存里的最新 buddy 列表刷新 Fragment。
            this.fragment.renderBuddies(buddies);
        }
    }
}
