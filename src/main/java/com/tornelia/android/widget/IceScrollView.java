package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the forms; the dialogs scroll it to the first field that needs input.
 */
public class IceScrollView extends ScrollView {

    /**
     * Plain ScrollView behaviour; the type lets the dialogs find the form's scroller.
     */
    public IceScrollView(Context context) {
        super(context);
    }

    public IceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
