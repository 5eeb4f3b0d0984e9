/*
 * Routes a click on a home entry view to a service looked up from ServiceManager, picked by the
 * kind fixed at construction. Each lookup result is checked for null, so a service that is not
 * registered makes the click do nothing.
 */
package com.velnonex.smartdict.home;

import android.content.Context;
import android.view.View;

import com.velnonex.smartdict.account.IUserService;
import com.velnonex.smartdict.baselib.ServiceManager;
import com.velnonex.smartdict.profile.IProfileService;
import com.velnonex.smartdict.search.ISearchService;

// 首页入口卡片的点击监听器。
// kind=0：交给个人资料服务打开页面。
// 其余 kind：已登录时交给搜索服务，否则交给用户服务。
public final class HomeActionClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor; only 0 is special, and every other value takes the
     * login-dependent branch.
     */
    public final int kind;
    /**
     * Context handed unchanged to whichever service handles the click.
     */
    public final Context context;

    public HomeActionClickListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onClick(View it) {
        switch (kind) {
            case 0: {
                ServiceManager.INSTANCE.getClass();
                IProfileService profileService = ServiceManager.getService(IProfileService.class);
                if (profileService != null) {
                    profileService.openProfilePage(context);
                }
                return;
            }
            default: {
                ServiceManager.INSTANCE.getClass();
                IUserService userService = ServiceManager.getService(IUserService.class);
                // A missing user service counts as not logged in, and then the else-if below also
                // skips, so nothing happens.
                if (userService == null ? false : userService.isLoggedIn()) {
                    ISearchService searchService = ServiceManager.getService(ISearchService.class);
                    if (searchService != null) {
                        searchService.openSearch(context);
                    }
                } else if (userService != null) {
                    // Not logged in: the user service's init gets the context instead of search
                    // being opened.
                    userService.init(context);
                }
                return;
            }
        }
    }
}
