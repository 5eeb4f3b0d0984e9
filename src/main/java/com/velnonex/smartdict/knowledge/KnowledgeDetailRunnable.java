/*
 * Packs three UI tasks of KnowledgeDetailActivity into one Runnable class, selected by kind, so
 * that each can be posted to a queue.
 */
package com.velnonex.smartdict.knowledge;

// 详情页通用 Runnable。
// kind=0：刷新粘住标题显隐；kind=1：更新音频进度；其余 kind：处理播放出错。
public final class KnowledgeDetailRunnable implements Runnable {
    public final int kind;
    public final KnowledgeDetailActivity activity;

    /**
     * kind is fixed here; a new instance is needed for each task.
     */
    public KnowledgeDetailRunnable(KnowledgeDetailActivity knowledgeDetailActivity, int kind) {
        this.kind = kind;
        this.activity = knowledgeDetailActivity;
    }

    @Override
    public final void run() {
        int i = kind;
        KnowledgeDetailActivity activity = this.activity;
        switch (i) {
            case 0: {
                activity.updateStickyVisibility();
                return;
            }
            case 1: {
                activity.updateProgressFill();
                return;
            }
            // Every kind other than 0 or 1, including negative values, runs the error handler.
            default: {
                activity.onPlaybackError();
                return;
            }
        }
    }
}
