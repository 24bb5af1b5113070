/*
 * Lays children out on a uniform grid whose size is the furthest column and row any child's Cell
 * reaches, at least 1 by 1. The add helpers create a styled label, button, radio button or
 * thermostat, tint TextView-based children, and attach each with a Cell. onMeasure splits the
 * given space, minus padding, into equal cells and sizes each child exactly to its span less a gap
 * on both sides. onLayout repeats the division and places each child one gap inside its first
 * cell. checkLayoutParams accepts only Cell params, which columns, rows, onMeasure and onLayout
 * all cast to.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;

/**
 * A grid that sizes its cells to itself: each child covers the cells (x, y, width, height) it was added with, and
 * the grid has as many columns and rows as its children reach.
 */
public class DynamicGridLayout extends ViewGroup {

    public DynamicGridLayout(Context context) {
        super(context);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewPlus addLabel(int x, int y, int width, int height, String text) {
        TextViewPlus label = new TextViewPlus(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        add(label, x, y, width, height);
        return label;
    }

    public ButtonPlus addButton(int x, int y, int width, int height, String text) {
        ButtonPlus button = new ButtonPlus(getContext());
        button.setText(text);
        button.setBackgroundResource(R.drawable.roomcontrols_button_background);
        add(button, x, y, width, height);
        return button;
    }

    public RadioButtonPlus addRadioButton(int x, int y, int width, int height, String text) {
        RadioButtonPlus button = new RadioButtonPlus(getContext());
        button.setText(text);
        button.setBackgroundResource(R.drawable.roomcontrols_switch_background);
        add(button, x, y, width, height);
        return button;
    }

    public ThermostatControl addThermostat(int x, int y, int width, int height, RoomControlsConfiguration configuration, int viewId) {
        ThermostatControl thermostat = new ThermostatControl(getContext(), configuration, viewId);
        add(thermostat, x, y, width, height);
        return thermostat;
    }

    private void add(View child, int x, int y, int width, int height) {
        // ButtonPlus and RadioButtonPlus are TextView subclasses, so they get the room-controls
        // text colour too; ThermostatControl, a LinearLayout, sets its own colours.
        if (child instanceof TextView) {
            ((TextView) child).setTextColor(getContext().getColor(R.color.roomcontrols_text));
        }
        addView(child, new Cell(x, y, width, height));
    }

    /** The cells a child covers. */
    static class Cell extends LayoutParams {
        final int x, y, width, height;

        Cell(int x, int y, int width, int height) {
            // The base width and height are not read by this layout; onMeasure sizes children from
            // the span alone.
            super(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof Cell;
    }

    private int columns() {
        int columns = 1;
        for (int i = 0; i < getChildCount(); i++) {
            Cell cell = (Cell) getChildAt(i).getLayoutParams();
            // A child at x=2 spanning 3 cells reaches column 5, so the grid needs 5 columns;
            // starting at 1 keeps the divisor non-zero when there are no children.
            columns = Math.max(columns, cell.x + cell.width);
        }
        return columns;
    }

    private int rows() {
        int rows = 1;
        for (int i = 0; i < getChildCount(); i++) {
            Cell cell = (Cell) getChildAt(i).getLayoutParams();
            rows = Math.max(rows, cell.y + cell.height);
        }
        return rows;
    }

    private int gap() {
        // Four density-independent pixels in device pixels, truncated; at density 2.75 this is 11.
        return (int) (4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With width 400, 20 padding on each side and 3 columns, cellWidth is 120; the integer
        // division can leave up to columns minus 1 pixels unused.
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / columns();
        int cellHeight = (height - getPaddingTop() - getPaddingBottom()) / rows();
        for (int i = 0; i < getChildCount(); i++) {
            Cell cell = (Cell) getChildAt(i).getLayoutParams();
            // A child 2 cells wide with cellWidth 120 and gap 8 is measured 224 wide: its span
            // less a gap on each side, clamped to 0 when cells are tiny.
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, cell.width * cellWidth - 2 * gap()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, cell.height * cellHeight - 2 * gap()), MeasureSpec.EXACTLY));
        }
        // Reports the spec sizes as they are, whatever their mode and whatever the children need.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes the cell size from the final bounds instead of reusing onMeasure's values, so
        // the two agree only when the laid-out size equals the measured spec size.
        int cellWidth = (right - left - getPaddingLeft() - getPaddingRight()) / columns();
        int cellHeight = (bottom - top - getPaddingTop() - getPaddingBottom()) / rows();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Cell cell = (Cell) child.getLayoutParams();
            // Shifts the child one gap right and down from its first cell; together with the
            // two-gap shrink in onMeasure, this leaves a gap on every side and a two-gap gutter
            // between neighbours.
            int x = getPaddingLeft() + cell.x * cellWidth + gap();
            int y = getPaddingTop() + cell.y * cellHeight + gap();
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
