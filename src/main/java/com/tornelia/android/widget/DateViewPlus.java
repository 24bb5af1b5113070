package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

/**
 * A {@link TextViewPlus} that shows the property's current date or time in its pattern, refreshed every minute
 * while it is attached (and on {@link #updateClock()}).
 */
public class DateViewPlus extends TextViewPlus {

    private static final long MINUTE = 60_000;
    private String pattern = "h:mm a";
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateClock();
            // Waits until the next whole minute. At 45,300 ms past a minute, the delay is 60,000 −
            // 45,300 = 14,700 ms.
            postDelayed(this, MINUTE - System.currentTimeMillis() % MINUTE);
        }
    };

    public DateViewPlus(Context context) {
        super(context);
    }

    public DateViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The date pattern (Joda DateTimeFormat) of the text. */
    public void setDateString(String pattern) {
        this.pattern = pattern;
        updateClock();
    }

    public void updateClock() {
        setText(IceCalendarManager.printDateTime(IceCalendarManager.getTrimmedInstance(), pattern));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting starts the self-rescheduling tick on the UI thread once the view is attached.
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the tick ends the chain; otherwise it keeps re-posting itself after detach.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
