/*
 * Applies one playback position snapshot to the audio UI of KnowledgeDetailActivity. It stores a
 * clamped percentage, calls scheduleProgressUpdate, moves the seek bar unless the user is dragging
 * it, and writes the elapsed and total time text.
 */
package com.velnonex.smartdict.knowledge;

import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.ranges.RangesKt;

public final class ProgressUpdateTask implements Runnable {
    public final KnowledgeDetailActivity activity;
    /**
     * Total length, in the same unit as current; the code divides both by 1000 for display.
     */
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
        // Computed in double, e.g. current 30000 and total 120000 give 25; with total 0 the
        // quotient is not finite, and the next line replaces it.
        int percent = ((int) ((current * 100.0d) / total));
        // Forces 0 when total is not positive; otherwise clamps, e.g. 130000 of 120000 gives 108,
        // which becomes 100.
        int clampedPercent = total > 0 ? RangesKt.coerceIn(percent, 0, 100) : 0;
        KnowledgeDetailActivity itemActivity = this.activity;
        itemActivity.setAudioProgressPercent(clampedPercent);
        // Called on every run, before the dragging and missing-view checks below.
        itemActivity.scheduleProgressUpdate();

        // 用户拖动进度条时不覆盖其位置。
        if (!itemActivity.getAudioSeekDragging() && total > 0) {
            // The bar uses a 0 to 1000 scale, e.g. 30000 of 120000 gives 250; this value is not
            // clamped.
            int progress = (int) ((current * 1000.0d) / total);
            ProgressBar seekBar = itemActivity.getAudioSeek();
            if (seekBar != null) {
                seekBar.setProgress(progress);
            }
        }

        TextView timeView = itemActivity.getAudioTime();
        if (timeView != null) {
            // Integer division truncates, e.g. 61500 passes 61 to formatTime and 120000 passes
            // 120.
            timeView.setText(
                    itemActivity.formatTime(current / 1000) + " / "
                            + itemActivity.formatTime(total / 1000));
        }
    }
}
