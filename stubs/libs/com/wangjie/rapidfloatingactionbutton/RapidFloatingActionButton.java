/*
 * Stand-in for the RapidFloatingActionButton library (not served by any registry): the round
 * button that opens the label list of a RapidFloatingActionLayout. Only the members the app calls.
 */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class RapidFloatingActionButton extends Button {
    private int normalColor = 0xFF1E88E5;
    private int pressedColor = 0xFF0D47A1;

    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPressedColor(int color) {
        pressedColor = color;
    }

    /**
     * Applies the colours: a round button, darker while pressed.
     */
    public void build() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, oval(pressedColor));
        background.addState(new int[0], oval(normalColor));
        setBackground(background);
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }
}
