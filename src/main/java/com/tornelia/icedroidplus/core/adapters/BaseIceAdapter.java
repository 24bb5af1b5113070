package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * Base of the app's list adapters: the context and the property theme.
 */
public abstract class BaseIceAdapter extends BaseAdapter {

    protected Context context;
    protected IceThemeUtils mTheme;

    public BaseIceAdapter(Context context) {
        this.context = context;
        // One theme per adapter, built from the given context.
        this.mTheme = new IceThemeUtils(context);
    }
}
