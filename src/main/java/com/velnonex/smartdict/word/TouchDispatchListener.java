/*
 * Dispatches a touch event to one of four handlers chosen by kind, casting the untyped target to
 * match. Kinds 1 and 2 return their handler's result, so those handlers can consume the event.
 * Kind 0 and the dropdown branch always return false, which leaves the view's own touch handling
 * running.
 */
package com.velnonex.smartdict.word;

import android.view.MotionEvent;
import android.view.View;

import com.velnonex.smartdict.word.pron.PronEvalOverlayView;

import textfield.DropdownIconDelegate;

public final class TouchDispatchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public TouchDispatchListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
                WordCardFragment.onCardTouch((WordCardFragment) obj, motionEvent);
                return false;
            case 1:
                return WordListActivity.onAlphaIndexTouch((WordListActivity) obj, motionEvent);
            case 2:
                return PronEvalOverlayView.handleBallTouch((PronEvalOverlayView) obj, motionEvent);
            default:
                DropdownIconDelegate delegate = (DropdownIconDelegate) obj;
                int action = motionEvent.getAction();
                // Only the finger-up action acts; every other action falls through and returns
                // false.
                if (action == MotionEvent.ACTION_UP) {
                    long currentTimeMillis = System.currentTimeMillis();
                    long lastActivatedAt = delegate.popupActivatedAt;
                    long elapsed = currentTimeMillis - lastActivatedAt;
                    // A tap more than 300 ms after the last activation, or a clock that moved
                    // backwards (negative elapsed), clears popupDirty before toggling. For
                    // example, last at 1000 and now at 1200 gives 200, so the flag is kept.
                    if (elapsed < 0 || elapsed > 300) {
                        delegate.popupDirty = false;
                    }
                    delegate.togglePopup();
                    delegate.popupDirty = true;
                    // The timestamp is taken after toggling, and the next tap measures its gap
                    // from this value.
                    delegate.popupActivatedAt = System.currentTimeMillis();
                }
                return false;
        }
    }
}
