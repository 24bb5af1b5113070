/*
 * Gives a ButtonPlus the theme's pressed-state background and text colours: each constructor lets
 * ButtonPlus finish, then replaces both with selectors built by IceThemeUtils.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * A {@link ButtonPlus} in the theme's active colours.
 */
public class ActiveButtonPlus extends ButtonPlus {

    public ActiveButtonPlus(Context context) {
        super(context);
        applyTheme(context);
    }

    public ActiveButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public ActiveButtonPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }

    /**
     * Builds a new IceThemeUtils on each call, and runs after super so these selectors win over
     * any background or text colour set from XML attributes.
     */
    private void applyTheme(Context context) {
        IceThemeUtils theme = new IceThemeUtils(context);
        setBackground(theme.buttonBgPressedSelector(context));
        setTextColor(theme.buttonTextPressedSelector(context));
    }
}
