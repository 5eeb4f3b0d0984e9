package com.velnonex.smartdict.buddy;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Action 0 reloads the buddy activity without refresh, any other hides the given text view. */
public final class BuddyInvokeAction implements Function0<Object> {

    public final int action;

    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it. It must be a
     * BuddyActivity for action 0 and a TextView otherwise, or invoke throws ClassCastException.
     */
    public final KeyEvent.Callback target;

    public BuddyInvokeAction(KeyEvent.Callback callback, int action) {
        this.action = action;
        this.target = callback;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int action = this.action;
        Unit unitValue = Unit.INSTANCE;
        KeyEvent.Callback callback = this.target;
        switch (action) {
            case 0:
                BuddyActivity buddyActivity = (BuddyActivity) callback;
                buddyActivity.loadData(false);
                break;
            default:
                ((TextView) callback).setVisibility(View.GONE);
                break;
        }
        // The same Unit is returned for every action, so callers get no result.
        return unitValue;
    }
}
