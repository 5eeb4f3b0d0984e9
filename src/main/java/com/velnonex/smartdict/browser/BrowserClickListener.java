package com.velnonex.smartdict.browser;

import android.view.View;

/** Click listener for the browser screen: action 0 runs the activity's action, any other closes it. */
public final class BrowserClickListener implements View.OnClickListener {

    public final int action;

    public final BrowserActivity activity;

    public BrowserClickListener(BrowserActivity browserActivity, int action) {
        this.action = action;
        this.activity = browserActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        BrowserActivity browserActivity = this.activity;
        // Any action other than 0, negative values included, falls to finish(); a new action needs
        // its own case placed before default.
        switch (action) {
            case 0:
                browserActivity.goBackOrFinish();
                break;
            default:
                browserActivity.finish();
                break;
        }
    }
}
