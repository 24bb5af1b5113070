/*
 * Stand-in for the RapidFloatingActionButton library's helper: joins a layout, its button and the
 * label-list content.
 */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;

import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

public class RapidFloatingActionHelper {
    private final Context context;
    private final RapidFloatingActionLayout layout;
    private final RapidFloatingActionButton button;
    private final RapidFloatingActionContentLabelList content;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout, RapidFloatingActionButton button,
                                     RapidFloatingActionContentLabelList content) {
        this.context = context;
        this.layout = layout;
        this.button = button;
        this.content = content;
    }

    /**
     * Puts the content into the layout, just above the button.
     */
    public RapidFloatingActionHelper build() {
        int gap = Math.round(8 * context.getResources().getDisplayMetrics().density);
        layout.setContent(content, layout.getHeight() - button.getTop() + gap);
        return this;
    }

    public RapidFloatingActionLayout obtainRFALayout() {
        return layout;
    }

    public void toggleContent() {
        layout.toggleContent();
    }

    public void collapseContent() {
        layout.collapseContent();
    }
}
