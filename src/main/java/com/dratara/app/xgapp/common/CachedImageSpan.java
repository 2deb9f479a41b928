/*
 * An ImageSpan built from a context and a bitmap; the alignment goes straight to the superclass,
 * and the class adds no behaviour of its own.
 */
package com.dratara.app.xgapp.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;

/**
 * An ImageSpan over a bitmap; the drawable is made once and kept by the span.
 * verticalAlignment is ImageSpan.ALIGN_BOTTOM (0) or ALIGN_BASELINE (1).
 */
public class CachedImageSpan extends ImageSpan {

    public CachedImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }
}
