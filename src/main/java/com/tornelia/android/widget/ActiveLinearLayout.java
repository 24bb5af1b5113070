package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * A clickable row in the theme's active colours (pressed and disabled states included).
 */
public class ActiveLinearLayout extends LinearLayout {

    public ActiveLinearLayout(Context context) {
        this(context, null);
    }

    /**
     * The one-argument constructor comes here with null attributes, so every instance gets the
     * pressed-state background.
     */
    public ActiveLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(new IceThemeUtils(context).buttonBgPressedSelector(context));
    }
}
