/*
 * Runs a stored no-argument callback on click; the action code picks a branch, but both branches
 * invoke the same callback, so every code behaves alike.
 */
package com.velnonex.smartdict.buddy;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BuddyDetailClickListener implements View.OnClickListener {

    public final int action;

    /**
     * Its Unit result is discarded; only the side effect of invoking it matters.
     */
    public final Function0<Unit> callback;

    public BuddyDetailClickListener(Function0<Unit> buddyVoidAction, int action) {
        this.action = action;
        this.callback = buddyVoidAction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        Function0<Unit> buddyVoidAction = this.callback;
        switch (action) {
            case 0:
                buddyVoidAction.invoke();
                break;
            default:
                buddyVoidAction.invoke();
                break;
        }
    }
}
