package com.velnonex.smartdict.knowledge;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.vg;

public final class ProgressUpdateTask implements Runnable {
    public final KnowledgeDetailActivity activity;
    public final int total;
    public final int current;

    public ProgressUpdateTask(KnowledgeDetailActivity knowledgeDetailActivity, int total, int current) {
        this.activity = knowledgeDetailActivity;
        this.total = total;
        this.current = current;
    }

    // 计算百分比，更新进度条和时间文本（时间按秒显示）。
    @Override
    public final void run() {
        int total = this.total;
        int current = this.current;
        // Floating-point division never throws, so total 0 gives Infinity or NaN and is replaced
        // by 0 on the next line. Current 30000 with total 120000 gives 25.
        int percent = ((int) ((current * 100.0d) / total));
        int clampedPercent = total > 0 ? vg.c(percent, 0, 100) : 0;
        KnowledgeDetailActivity itemActivity = this.activity;
        KnowledgeDetailActivity.setAudioProgressPercent(itemActivity, clampedPercent);
        itemActivity.scheduleProgressUpdate();

        // 用户拖动进度条时不覆盖其位置。
        if (!KnowledgeDetailActivity.isAudioSeekDragging(itemActivity) && total > 0) {
            // Per-mille scale: the same example gives 250.
            int progress = (int) ((current * 1000.0d) / total);
            ProgressBar seekBar = KnowledgeDetailActivity.getAudioSeek(itemActivity);
            if (seekBar != null) {
                seekBar.setProgress(progress);
            }
        }

        TextView timeView = KnowledgeDetailActivity.getAudioTime(itemActivity);
        if (timeView != null) {
            timeView.setText(
                    KnowledgeDetailActivity.formatTime(itemActivity, current / 1000) + " / "
                            + KnowledgeDetailActivity.formatTime(itemActivity, total / 1000));
        }
    }
}
