package com.tornelia.icedroidplus.core.fragments;

import android.widget.AdapterView;

import com.tornelia.icedroidplus.core.utility.listeners.MenuItemClickListener;

/**
 * A sub-menu on a phone: a {@link MenuFragment} under the menu's header image, whose pages are pushed onto the
 * phone's stack.
 */
public class PhoneSubMenuFragment extends MenuFragment {

    private String imageUrl;

    /** The header image's URL. */
    public void setImage(String url) {
        // Must be set before loadFragment runs, which reads it.
        this.imageUrl = url;
    }

    @Override
    protected void loadFragment() {
        // super runs first because it binds the image view this header is loaded into.
        super.loadFragment();
        loadImage(imageUrl, image);
    }

    @Override
    protected AdapterView.OnItemClickListener createMenuListener(String parentFunction) {
        // Clicks go to the phone stack listener with the current bitmap, not to
        // changeFragmentListener.
        return new MenuItemClickListener(context, parentFunction, phoneFragmentStackListener, currentVisibleBitmap);
    }
}
