/*
 * Stand-in for the RapidFloatingActionButton library's layout: a FrameLayout that shows the
 * button's content (the label list) above the button when expanded.
 */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class RapidFloatingActionLayout extends FrameLayout {
    private View content;

    public RapidFloatingActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setContent(View content, int bottomMargin) {
        if (this.content != null) {
            removeView(this.content);
        }
        this.content = content;
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        params.bottomMargin = bottomMargin;
        content.setVisibility(GONE);
        addView(content, params);
    }

    public boolean isExpanded() {
        return content != null && content.getVisibility() == VISIBLE;
    }

    public void expandContent() {
        if (content != null) {
            content.setVisibility(VISIBLE);
            content.bringToFront();
        }
    }

    public void collapseContent() {
        if (content != null) {
            content.setVisibility(GONE);
        }
    }

    public void toggleContent() {
        if (isExpanded()) {
            collapseContent();
        } else {
            expandContent();
        }
    }
}
