package com.velnonex.smartdict.book;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Click handler for the book detail "more" sheet. The listener is looked up on the parent
 * fragment first, then on the host activity; the sheet is dismissed afterwards.
 */
public final class BookMoreSheetClickListener implements View.OnClickListener {
    public final int action;
    public final BookDetailMoreBottomSheet sheet;

    /**
     * Codes 0 to 2 notify the listener of a restart (all words), progress reset or stop. Any
     * other code only calls dismiss().
     */
    public BookMoreSheetClickListener(BookDetailMoreBottomSheet sheet, int action) {
        this.action = action;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        BookDetailMoreBottomSheet sheet = this.sheet;
        switch (action) {
            case 0:
                // The parent fragment wins over the host activity. If neither implements Listener,
                // the action is dropped silently, but dismiss() still runs.
                Fragment parentFragment = sheet.getParentFragment();
                BookDetailMoreBottomSheet.Listener listener = parentFragment instanceof BookDetailMoreBottomSheet.Listener ? (BookDetailMoreBottomSheet.Listener) parentFragment : null;
                if (listener == null) {
                    FragmentActivity activity = sheet.getActivity();
                    listener = activity instanceof BookDetailMoreBottomSheet.Listener ? (BookDetailMoreBottomSheet.Listener) activity : null;
                }
                if (listener != null) {
                    listener.onViewAllWords();
                }
                // Reached whether or not a listener was found.
                sheet.dismiss();
                return;
            case 1:
                // Same parent-then-activity lookup as code 0, but it reports a progress reset.
                Fragment parentFragment2 = sheet.getParentFragment();
                BookDetailMoreBottomSheet.Listener listener2 = parentFragment2 instanceof BookDetailMoreBottomSheet.Listener ? (BookDetailMoreBottomSheet.Listener) parentFragment2 : null;
                if (listener2 == null) {
                    FragmentActivity activity2 = sheet.getActivity();
                    listener2 = activity2 instanceof BookDetailMoreBottomSheet.Listener ? (BookDetailMoreBottomSheet.Listener) activity2 : null;
                }
                if (listener2 != null) {
                    listener2.onResetProgress();
                }
                sheet.dismiss();
                return;
            case 2:
                // Same lookup again, reporting a stop.
                Fragment parentFragment3 = sheet.getParentFragment();
                BookDetailMoreBottomSheet.Listener listener3 = parentFragment3 instanceof BookDetailMoreBottomSheet.Listener ? (BookDetailMoreBottomSheet.Listener) parentFragment3 : null;
                if (listener3 == null) {
                    FragmentActivity activity3 = sheet.getActivity();
                    listener3 = activity3 instanceof BookDetailMoreBottomSheet.Listener ? (BookDetailMoreBottomSheet.Listener) activity3 : null;
                }
                if (listener3 != null) {
                    listener3.onStopLearning();
                }
                sheet.dismiss();
                return;
            // No listener is notified for unknown codes.
            default:
                sheet.dismiss();
                return;
        }
    }
}
