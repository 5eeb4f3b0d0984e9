/*
 * Maps each detail-page button to one activity method through the kind stored at construction, so
 * every button shares one listener class.
 */
package com.velnonex.smartdict.knowledge;

import android.view.View;

// 详情页按钮的统一点击监听器，按 kind 分发。
public final class KnowledgeDetailClickListener implements View.OnClickListener {
    public final int kind;
    public final KnowledgeDetailActivity activity;

    public KnowledgeDetailClickListener(KnowledgeDetailActivity knowledgeDetailActivity, int kind) {
        this.kind = kind;
        this.activity = knowledgeDetailActivity;
    }

    // kind=0 退出；kind=1/6 音频播放切换；kind=2/3 倒带/快进；kind=4 循环倍速；kind=5 分享文章；其余 kind 重新加载详情。
    @Override
    public final void onClick(View it) {
        // The clicked view is ignored; only kind decides the action.
        int i = kind;
        KnowledgeDetailActivity activity = this.activity;
        switch (i) {
            // Kinds 1 and 6 run the same toggle, so two separate views can both start or stop
            // audio.
            case 1: {
                activity.onAudioToggle();
                return;
            }
            case 4: {
                activity.cycleSpeed();
                return;
            }
            case 5: {
                activity.shareArticle();
                return;
            }
            case 3: {
                activity.seekForward();
                return;
            }
            case 2: {
                activity.seekBackward();
                return;
            }
            case 6: {
                activity.onAudioToggle();
                return;
            }
            case 0: {
                activity.finish();
                return;
            }
            // Any kind outside 0 to 6, including negative values, reaches this reload.
            default: {
                activity.loadDetail();
                return;
            }
        }
    }
}
