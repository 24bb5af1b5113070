package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;

/**
 * Button that applies the asset font named by the custom_font attribute (see {@link CheckBoxPlus}).
 */
public class ButtonPlus extends Button {

    /**
     * No attributes, so no custom font is applied. Buttons made in code, such as in
     * DynamicGridLayout.addButton, keep the default typeface.
     */
    public ButtonPlus(Context context) {
        super(context);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontCacheKt.applyCustomFont(this, attrs);
    }

    public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontCacheKt.applyCustomFont(this, attrs);
    }
}
