/*
 * Switches an avatar slot between the image view and its text fallback. Codes 0 and 2 show the
 * image and remove the text from layout. Code 1 and any other code show the text and hide the
 * image.
 */
package com.velnonex.smartdict.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class AvatarLoadCallback implements kotlin.jvm.functions.Function0<Object> {

    public final int type;

    public final ImageView imageView;
    public final TextView textView;

    public AvatarLoadCallback(ImageView imageView, TextView textView, int type) {
        this.type = type;
        this.imageView = imageView;
        this.textView = textView;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        switch (this.type) {
            case 0:
                // View.GONE removes the text from layout, so the image takes its space.
                this.imageView.setVisibility(View.VISIBLE);
                this.textView.setVisibility(View.GONE);
                return unit;
            case 1:
                // View.INVISIBLE keeps the image's layout space, so the text appears without the
                // slot resizing.
                this.imageView.setVisibility(View.INVISIBLE);
                this.textView.setVisibility(View.VISIBLE);
                return unit;
            case 2:
                this.imageView.setVisibility(View.VISIBLE);
                this.textView.setVisibility(View.GONE);
                return unit;
            default:
                this.imageView.setVisibility(View.INVISIBLE);
                this.textView.setVisibility(View.VISIBLE);
                return unit;
        }
    }
}
