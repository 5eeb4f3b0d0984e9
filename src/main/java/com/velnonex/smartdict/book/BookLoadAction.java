/*
 * Acts as a no-argument lambda with three behaviours chosen by the action code. It either builds a
 * FragmentLoadJob around the book fragment or calls a non-refresh reload on the book fragment or
 * the detail activity. Callers get either the new job or Unit, so the return type is Object.
 */
package com.velnonex.smartdict.book;

import com.velnonex.smartdict.baselib.util.FragmentLoadJob;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Creates the fragment load job (action 0) or reloads the book list or book detail without refresh. */
public final class BookLoadAction implements Function0<Object> {
    public final int action;
    public final Object target;

    public BookLoadAction(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        int action = this.action;
        Unit unit = Unit.INSTANCE;
        Object target = this.target;
        switch (action) {
            case 0:
                BookFragment bookFragment = (BookFragment) target;
                return new FragmentLoadJob(bookFragment);
            case 1:
                BookFragment bookFragment2 = (BookFragment) target;
                bookFragment2.loadData(false);
                return unit;
            // Every code other than 0 and 1 lands here, so the target must be a
            // BookDetailActivity.
            default:
                BookDetailActivity bookDetailActivity = (BookDetailActivity) target;
                bookDetailActivity.loadDetail(false);
                return unit;
        }
    }
}
