/*
 * Radio button that applies the custom font only when it is built with an attribute set; the
 * context-only constructor, which DynamicGridLayout.addRadioButton uses, never calls FontCacheKt.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.tornelia.icedroidplus.core.global.utility.FontCacheKt;

/**
 * RadioButton that applies the asset font named by the custom_font attribute (see {@link CheckBoxPlus}).
 */
public class RadioButtonPlus extends RadioButton {

    /**
     * Without attributes there is no custom_font value to read, so the font step is skipped.
     */
    public RadioButtonPlus(Context context) {
        super(context);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontCacheKt.applyCustomFont(this, attrs);
    }

    public RadioButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontCacheKt.applyCustomFont(this, attrs);
    }
}
