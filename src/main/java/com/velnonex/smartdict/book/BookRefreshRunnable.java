/*
 * Delivers a login or user state flag to one of three fragment types, picked by the action code.
 * As a Runnable it can be posted and run later. The fragment and flag are fixed at construction
 * and passed on unchanged when it runs.
 */
package com.velnonex.smartdict.book;

import androidx.fragment.app.Fragment;

import com.velnonex.smartdict.home.HomeFragment;
import com.velnonex.smartdict.knowledge.KnowledgeListFragment;

/** Forwards a flag to the book, home or knowledge list fragment, chosen by the action code. */
public final class BookRefreshRunnable implements Runnable {
    public final int action;
    public final boolean flag;
    public final Fragment fragment;

    public BookRefreshRunnable(boolean flag, Fragment fragment, int action) {
        this.action = action;
        this.flag = flag;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((BookFragment) this.fragment).handleLoginChange(this.flag);
                return;
            case 1:
                ((HomeFragment) this.fragment).onUserChanged(this.flag);
                return;
            default:
                // Unlike the other two branches, this one calls a static method and passes the
                // fragment as its second argument.
                KnowledgeListFragment.onLoginStateChanged(this.flag, (KnowledgeListFragment) this.fragment);
                return;
        }
    }
}
