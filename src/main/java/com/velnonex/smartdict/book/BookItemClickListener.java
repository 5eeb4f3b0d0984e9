/*
 * Binds a row's data to a click callback. The action code decides whether the stored item is cast
 * to a related-item DTO or a book row view before it is passed to the Kotlin function. The cast
 * happens at click time, so a mismatched item and code throws ClassCastException only when the row
 * is tapped.
 */
package com.velnonex.smartdict.book;

import android.view.View;

import com.velnonex.smartdict.network.BookUiMapper;
import com.velnonex.smartdict.network.model.BookRelatedItemDto;

import kotlin.jvm.functions.Function1;

/** Passes the clicked related item (action 0) or book row (other actions) to the callback. */
public final class BookItemClickListener implements View.OnClickListener {
    public final int action;
    /**
     * This is a raw Function1, so any argument type compiles and the callback's return value is
     * discarded.
     */
    public final Function1 callback;
    public final Object item;

    public BookItemClickListener(int action, Object item, Function1 callback) {
        this.action = action;
        this.callback = callback;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        Object item = this.item;
        Function1 callback = this.callback;
        switch (action) {
            case 0:
                BookRelatedItemDto bookRelatedItemDto = (BookRelatedItemDto) item;
                callback.invoke(bookRelatedItemDto);
                return;
            default:
                BookUiMapper.BookRowView bookRowView = (BookUiMapper.BookRowView) item;
                callback.invoke(bookRowView);
                return;
        }
    }
}
