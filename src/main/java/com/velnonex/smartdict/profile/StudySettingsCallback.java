package com.velnonex.smartdict.profile;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.velnonex.smartdict.network.model.StudySettingsDto;

/**
 * Holds the sheet and its study-setting views, and pushes each received StudySettingsDto into
 * them.
 */
public final class StudySettingsCallback implements kotlin.jvm.functions.Function1<Object, Object> {
    public final MaterialButton $b10;
    public final TextView $label;
    public final MaterialButton $nb10;
    public final MaterialButton $nb20;
    public final MaterialButton $nb5;
    public final MaterialSwitch $nswAutoNext;
    public final MaterialSwitch $nswShowMeanings;
    public final TextView $summaryText;
    public final ChipGroup chipGroup;
    public final ProfilePanelBottomSheet sheet;

    public StudySettingsCallback(ProfilePanelBottomSheet sheet, ChipGroup chipGroup, MaterialButton b10, MaterialButton nb5, MaterialButton nb10, MaterialButton nb20, TextView summaryText, MaterialSwitch nswAutoNext, MaterialSwitch nswShowMeanings, TextView label) {
        this.sheet = sheet;
        this.chipGroup = chipGroup;
        this.$b10 = b10;
        this.$nb5 = nb5;
        this.$nb10 = nb10;
        this.$nb20 = nb20;
        this.$summaryText = summaryText;
        this.$nswAutoNext = nswAutoNext;
        this.$nswShowMeanings = nswShowMeanings;
        this.$label = label;
    }

    @Override
    public final Object invoke(Object obj) {
        StudySettingsDto studySettingsDto = (StudySettingsDto) obj;
        ProfilePanelBottomSheet profilePanelBottomSheet = sheet;
        ChipGroup chipGroup = this.chipGroup;
        MaterialButton b10 = $b10;
        MaterialButton b5 = $nb5;
        MaterialButton nb10 = $nb10;
        MaterialButton b20 = $nb20;
        TextView summaryText = $summaryText;
        MaterialSwitch autoNextSwitch = $nswAutoNext;
        MaterialSwitch meaningsSwitch = $nswShowMeanings;
        TextView label = $label;
        // The argument order must match applySettings' parameters. The four buttons share a type,
        // so a swap would still compile.
        ProfilePanelBottomSheet.applySettings(profilePanelBottomSheet, chipGroup, b10, b5, nb10, b20, summaryText, autoNextSwitch, meaningsSwitch, label, studySettingsDto);
        return kotlin.Unit.INSTANCE;
    }
}
