/*
 * Responds to a dialog button by launching a coroutine in the activity's lifecycle scope that
 * either resets progress or stops learning, then reloads. The scope belongs to the activity, so
 * the work is cancelled if the activity is destroyed first. The pressed button index is ignored.
 */
package com.velnonex.smartdict.book;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/** Dialog button handler: action 0 confirms a reset, other actions confirm a stop. */
public final class BookDetailDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final BookDetailActivity activity;

    public BookDetailDialogClickListener(BookDetailActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        BookDetailActivity activity = this.activity;
        switch (action) {
            case 0:
                // EmptyCoroutineContext adds nothing to the scope's own context, and the DEFAULT
                // start schedules the body at once rather than lazily.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> activity.resetProgressAndReload(cont));
                return;
            default:
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> activity.stopLearningAndReload(cont));
                return;
        }
    }
}
