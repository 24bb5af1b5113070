package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;

/**
 * EditText that applies the asset font named by the custom_font attribute (see {@link CheckBoxPlus}).
 */
public class EditTextPlus extends EditText {

    /**
     * No attributes, so no custom font is applied.
     */
    public EditTextPlus(Context context) {
        super(context);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontCacheKt.applyCustomFont(this, attrs);
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontCacheKt.applyCustomFont(this, attrs);
    }
}
