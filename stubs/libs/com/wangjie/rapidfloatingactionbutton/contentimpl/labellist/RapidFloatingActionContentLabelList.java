/*
 * Stand-in for the RapidFloatingActionButton library's label-list content: one row per item, a
 * label and a round icon; a tap calls the listener with the item.
 */
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Every row gets the same fixed blue circle as its icon and fixed label colors; the library's
 * label items can carry their own icon resource and colors, which this stub's item does not offer.
 */
public class RapidFloatingActionContentLabelList extends LinearLayout {

    public interface OnRapidFloatingActionContentLabelListListener<T> {
        void onRFACItemLabelClick(int position, RFACLabelItem<T> item);

        void onRFACItemIconClick(int position, RFACLabelItem<T> item);
    }

    private OnRapidFloatingActionContentLabelListListener<?> listener;

    public RapidFloatingActionContentLabelList(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    public <T> RapidFloatingActionContentLabelList setOnRapidFloatingActionContentLabelListListener(
            OnRapidFloatingActionContentLabelListListener<T> listener) {
        this.listener = listener;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> RapidFloatingActionContentLabelList setItems(List<RFACLabelItem<T>> items) {
        removeAllViews();
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final RFACLabelItem<T> item = items.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(getContext());
            label.setText(item.getLabel());
            label.setTextColor(0xFF212121);
            label.setBackgroundColor(0xFFFFFFFF);
            label.setPadding(size / 4, size / 8, size / 4, size / 8);
            label.setOnClickListener(v -> ((OnRapidFloatingActionContentLabelListListener<T>) listener).onRFACItemLabelClick(position, item));
            View icon = new View(getContext());
            GradientDrawable oval = new GradientDrawable();
            oval.setShape(GradientDrawable.OVAL);
            oval.setColor(0xFF1E88E5);
            icon.setBackground(oval);
            icon.setOnClickListener(v -> ((OnRapidFloatingActionContentLabelListListener<T>) listener).onRFACItemIconClick(position, item));
            row.addView(label);
            LayoutParams iconParams = new LayoutParams(size, size);
            iconParams.setMargins(size / 4, size / 8, 0, size / 8);
            row.addView(icon, iconParams);
            addView(row);
        }
        return this;
    }
}
