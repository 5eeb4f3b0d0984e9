/*
 * One click listener class serves three unrelated screens. The type picks the action and fixes how
 * first, second and third are cast. Type 0 submits an EditProfileSheet from its text field and
 * button. Type 1 restarts a SearchActivity poll with two strings. Any other type toggles an option
 * in a ReportDialog. Objects of the wrong kind for the type throw ClassCastException only when the
 * click happens.
 */
package com.velnonex.smartdict.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.velnonex.smartdict.search.SearchActivity;
import com.velnonex.smartdict.word.ReportDialog;

import java.util.LinkedHashMap;

public final class MultiClickListener implements View.OnClickListener {
    // Selects which click action this listener performs
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public MultiClickListener(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (type) {
            case 0:
                EditProfileSheet.submitProfile((EditProfileSheet) second, (EditText) first, (MaterialButton) third);
                return;
            case 1:
                SearchActivity.restartDeepseekPoll((SearchActivity) first, (String) second, (String) third);
                return;
            default:
                {
                    LinkedHashMap map = (LinkedHashMap) first;
                    TextView option = (TextView) second;
                    ReportDialog dialog = (ReportDialog) third;
                    // Toggle the selected state of the tapped option
                    Integer id = option.getId();
                    // A missing entry counts as unselected, so the first tap on an option stores
                    // true. After that, taps alternate false, true, and so on.
                    Boolean selected = (Boolean) map.get(option.getId());
                    map.put(id, !(selected != null ? selected.booleanValue() : false));
                    // The map is written before updateOptionState runs, so the dialog sees the new
                    // value.
                    ReportDialog.updateOptionState(map, dialog, option);
                    return;
                }
        }
    }
}
