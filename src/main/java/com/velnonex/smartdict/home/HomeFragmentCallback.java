/*
 * Adapts one HomeFragment to a one-argument Kotlin function whose behaviour is fixed by kind at
 * construction. Kind 0 expects an Integer id; every other kind expects a Boolean.
 */
package com.velnonex.smartdict.home;

import android.view.View;

import kotlin.Unit;

import com.velnonex.smartdict.book.BookRefreshRunnable;

import kotlin.jvm.functions.Function1;

// HomeFragment 的两个 lambda：kind 区分用途。
public final class HomeFragmentCallback implements Function1<Object, Object> {
    public final int kind;
    public final HomeFragment f;

    public HomeFragmentCallback(HomeFragment homeFragment, int kind) {
        this.kind = kind;
        this.f = homeFragment;
    }

    // 当 kind=0 时调用 HomeFragment.onBuddyClick(id)；其余 kind 时把布尔结果投递到视图上处理。
    @Override
    public final Object invoke(Object p1) {
        int i = kind;
        Unit unitValue = Unit.INSTANCE;
        HomeFragment homeFragment = f;
        switch (i) {
            case 0: {
                // Unboxing throws if the argument is null or not an Integer.
                int id = (Integer) p1;
                homeFragment.onBuddyClick(id);
                return unitValue;
            }
            default: {
                boolean flag = (Boolean) p1;
                // getView returns null when the fragment has no view, and the flag is then dropped
                // without effect.
                View root = homeFragment.getView();
                if (root != null) {
                    // Posting runs the runnable later on the view's queue rather than inside this
                    // call; 1 is passed as its third argument.
                    root.post(new BookRefreshRunnable(flag, homeFragment, 1));
                }
                return unitValue;
            }
        }
    }
}
