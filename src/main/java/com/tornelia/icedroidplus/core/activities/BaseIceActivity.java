package com.tornelia.icedroidplus.core.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * Base of the app's screens: applies the property theme, inflates the layout, then binds the views,
 * sets the texts and wires the listeners, in that order.
 */
public abstract class BaseIceActivity extends Activity {

    protected Context context;
    protected IceThemeUtils mTheme;

    protected void onCreate(Bundle savedInstanceState, int layoutResId) {
        // The theme has to be set before super.onCreate so that the window and the inflated views
        // take it.
        setTheme(IceThemeUtils.propertyTheme);
        super.onCreate(savedInstanceState);
        context = this;
        // Context and theme are ready before the layout so that getViews can style views with
        // them.
        mTheme = new IceThemeUtils(this);
        setContentView(layoutResId);
        // This order is part of the contract: texts and listeners both rely on views bound by
        // getViews.
        getViews();
        setIceDescriptions();
        setListeners();
    }

    /** Binds the views of the layout. */
    protected abstract void getViews();

    /** Sets the localised texts; the views are bound by then. */
    protected abstract void setIceDescriptions();

    protected abstract void setListeners();

    /** Shows a message with an OK button; may be called from any thread. */
    public void showMessageDialog(String message) {
        IceDialog.showMessage(this, message);
    }
}
