/*
 * Routes a single focus-change callback to one of three targets chosen by kind: 0 forwards to the
 * word card fragment's input handler, 1 re-animates a clear-text icon, and any other value updates
 * a dropdown icon. The target is an untyped Object cast per kind, so kind and target type must
 * match or a ClassCastException follows.
 */
package com.velnonex.smartdict.word;

import android.view.View;

import textfield.ClearTextIconDelegate;
import textfield.DropdownIconDelegate;

public final class FocusChangeDispatchListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;

    public FocusChangeDispatchListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                WordCardFragment.onInputFocusChange((WordCardFragment) obj, hasFocus);
                return;
            case 1:
                ClearTextIconDelegate clearDelegate = (ClearTextIconDelegate) obj;
                // hasFocus is not used here; the icon's visibility comes from the delegate's own
                // shouldShowIcon.
                clearDelegate.animateIcon(clearDelegate.shouldShowIcon());
                return;
            default:
                DropdownIconDelegate dropdownDelegate = (DropdownIconDelegate) obj;
                dropdownDelegate.iconChecked = hasFocus;
                dropdownDelegate.refreshIconState();
                // On focus loss the icon is also unchecked and popupDirty is reset; gaining focus
                // only sets iconChecked and refreshes.
                if (!hasFocus) {
                    dropdownDelegate.setIconChecked(false);
                    dropdownDelegate.popupDirty = false;
                    return;
                }
                return;
        }
    }
}
