package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;

/**
 * TextView that applies the asset font named by the custom_font attribute (see {@link CheckBoxPlus}).
 */
public class TextViewPlus extends TextView {

    /**
     * No attributes, so no custom font is applied, as for DynamicGridLayout's labels.
     */
    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontCacheKt.applyCustomFont(this, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontCacheKt.applyCustomFont(this, attrs);
    }
}
