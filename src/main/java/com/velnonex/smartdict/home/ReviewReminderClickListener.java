/*
 * One class serves all three buttons of the review reminder dialog; each button gets its own
 * instance with a different kind.
 */
package com.velnonex.smartdict.home;

import android.view.View;

// 弹窗内三个按钮的统一监听器（0 关闭/1 学新词/其他 去复习）。
public final class ReviewReminderClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; it selects which dialog method the click calls.
     */
    public final int kind;
    /**
     * The dialog whose methods are called; the listener keeps no other state.
     */
    public final com.velnonex.smartdict.home.ReviewReminderDialog dialog;

    public ReviewReminderClickListener(com.velnonex.smartdict.home.ReviewReminderDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    // 当 kind=0 时关闭弹窗；kind=1 时触发"开始学新词"；其余 kind 触发"去复习"，三个按钮共用同一监听器。
    @Override
    public final void onClick(View it) {
        int i = kind;
        com.velnonex.smartdict.home.ReviewReminderDialog dialog = this.dialog;
        switch (i) {
            case 0: {
                dialog.dismiss();
                return;
            }
            case 1: {
                dialog.handleLearnNewClick();
                return;
            }
            default: {
                dialog.handleReviewClick();
                return;
            }
        }
    }
}
