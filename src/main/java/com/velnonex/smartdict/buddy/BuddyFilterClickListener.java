/*
 * Passes a fixed filter key to a one-argument callback on click, choosing the key from the action
 * code set at construction.
 */
package com.velnonex.smartdict.buddy;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Switches the invite list filter: action 0 selects "sent", any other "received". */
public final class BuddyFilterClickListener implements View.OnClickListener {

    public final int action;

    /**
     * From this class it only ever receives the literal strings sent or received.
     */
    public final Function1<String, Unit> callback;

    public BuddyFilterClickListener(Function1<String, Unit> stateCallback, int action) {
        this.action = action;
        this.callback = stateCallback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        Function1<String, Unit> stateCallback = this.callback;
        switch (action) {
            case 0:
                stateCallback.invoke("sent");
                break;
            // Every code other than 0, not just 1, selects received.
            default:
                stateCallback.invoke("received");
                break;
        }
    }
}
