/*
 * Keeps a book detail captured when the dialog was built and hands it to the activity's
 * switch-and-learn step on click. The button index is ignored, so the same call runs whichever
 * button this listener is attached to.
 */
package com.velnonex.smartdict.book;

import android.content.DialogInterface;

import com.velnonex.smartdict.network.model.PlatformBookDetailDto;

/** Dialog button handler that switches to the given book and starts learning it. */
public final class BookDetailSwitchListener implements DialogInterface.OnClickListener {
    public final BookDetailActivity activity;
    public final PlatformBookDetailDto detail;

    public BookDetailSwitchListener(BookDetailActivity bookDetailActivity, PlatformBookDetailDto platformBookDetailDto) {
        this.activity = bookDetailActivity;
        this.detail = platformBookDetailDto;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.switchAndLearn(detail);
    }
}
