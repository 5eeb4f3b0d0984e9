/*
 * Click listener that hands the edit text, report dialog and option map captured at construction
 * to ReportDialog.submitReport. Kind 0 passes false as the last argument and any other kind passes
 * true, so two instances that differ only in kind cover both calls.
 */
package com.velnonex.smartdict.word;

import android.view.View;
import android.widget.EditText;

import java.util.LinkedHashMap;

public final class ReportSubmitClickListener implements View.OnClickListener {
    public final int kind;
    public final EditText editText;
    public final ReportDialog dialog;
    /**
     * Stored by reference, so entries added to the map after construction are seen at click time;
     * a LinkedHashMap keeps insertion order.
     */
    public final LinkedHashMap optionMap;

    public ReportSubmitClickListener(EditText editText, ReportDialog reportDialog, LinkedHashMap linkedHashMap, int kind) {
        this.kind = kind;
        this.editText = editText;
        this.dialog = reportDialog;
        this.optionMap = linkedHashMap;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        LinkedHashMap linkedHashMap = this.optionMap;
        EditText editText = this.editText;
        ReportDialog reportDialog = this.dialog;
        switch (kind) {
            case 0:
                ReportDialog.submitReport(editText, reportDialog, linkedHashMap, false);
                return;
            default:
                ReportDialog.submitReport(editText, reportDialog, linkedHashMap, true);
                return;
        }
    }
}
