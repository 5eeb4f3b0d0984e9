/*
 * A Function1 that receives a StudySettingsDto and applies it to a ProfilePanelBottomSheet's views
 * through the static applySettings, then returns Unit. The sheet and the nine views are captured
 * at construction, so each call updates exactly the views this callback was built with.
 */
package com.velnonex.smartdict.profile;

import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.velnonex.smartdict.network.model.StudySettingsDto;

public final class StudySettingsCallback implements kotlin.jvm.functions.Function1<Object, Object> {
    public final MaterialButton btnCustom;
    public final TextView tvMistake;
    public final MaterialButton btnEvening;
    public final MaterialButton btnSubscribe;
    public final MaterialButton btnMorning;
    public final MaterialSwitch switchAuto;
    public final MaterialSwitch switchEn;
    public final TextView tvReminderStatus;
    public final ChipGroup chipGroup;
    public final ProfilePanelBottomSheet sheet;

    public StudySettingsCallback(ProfilePanelBottomSheet sheet, ChipGroup chipGroup, MaterialButton btnCustom, MaterialButton btnMorning, MaterialButton btnEvening, MaterialButton btnSubscribe, TextView tvReminderStatus, MaterialSwitch switchAuto, MaterialSwitch switchEn, TextView tvMistake) {
        this.sheet = sheet;
        this.chipGroup = chipGroup;
        this.btnCustom = btnCustom;
        this.btnMorning = btnMorning;
        this.btnEvening = btnEvening;
        this.btnSubscribe = btnSubscribe;
        this.tvReminderStatus = tvReminderStatus;
        this.switchAuto = switchAuto;
        this.switchEn = switchEn;
        this.tvMistake = tvMistake;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a StudySettingsDto or null; any other type throws
        // ClassCastException here, before any view is touched.
        StudySettingsDto studySettingsDto = (StudySettingsDto) obj;
        ProfilePanelBottomSheet profilePanelBottomSheet = sheet;
        ChipGroup chipGroup = this.chipGroup;
        MaterialButton btnCustom = this.btnCustom;
        MaterialButton btnMorning = this.btnMorning;
        MaterialButton btnEvening = this.btnEvening;
        MaterialButton btnSubscribe = this.btnSubscribe;
        TextView tvReminderStatus = this.tvReminderStatus;
        MaterialSwitch switchAuto = this.switchAuto;
        MaterialSwitch switchEn = this.switchEn;
        TextView tvMistake = this.tvMistake;
        // The views are passed before the DTO, in the constructor's order, which is also the order
        // ProfilePanelClickListener uses for the sheet's other methods.
        ProfilePanelBottomSheet.applySettings(profilePanelBottomSheet, chipGroup, btnCustom, btnMorning, btnEvening, btnSubscribe, tvReminderStatus, switchAuto, switchEn, tvMistake, studySettingsDto);
        return kotlin.Unit.INSTANCE;
    }
}
