/*
 * Shows a sub-menu as a list of GenericMenu items. The items come ready-made in the "menus"
 * argument, or are loaded on a background thread from the menu service at "url". showMenus fills
 * the list on the UI thread and attaches the click router from createMenuListener. Subclasses can
 * override that hook to route clicks elsewhere.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.MenuItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A sub-menu on a tablet: the items handed in as "menus", or else loaded from the menu service at "url" for
 * "menuId"/"mainMenuId". A click is routed by MenuItemClickListener with "systemFunction" as the parent function.
 */
public class MenuFragment extends BaseIceFragment {

    /**
     * Protected so subclasses can reach the list, spinner and header image.
     */
    protected ListView list;
    protected View progress;
    protected ImageView image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.menu_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        list = view.findViewById(R.id.menufragment_list);
        progress = view.findViewById(R.id.menufragment_progress);
        image = view.findViewById(R.id.menufragment_image);
        Bundle args = getArguments();
        List<GenericMenu> menus = args.getParcelableArrayList("menus");
        String url = args.getString("url");
        // Given menus are shown without a service call, and with neither menus nor a URL an empty
        // list is shown, not an error.
        if (menus != null || url == null) {
            showMenus(menus != null ? menus : new ArrayList<>());
            return;
        }
        new Thread(() -> {
            // Runs off the main thread; the result is handed back for display.
            List<GenericMenu> loaded = GenericMenu.load(context, url, args.getString("menuId"), args.getString("mainMenuId"));
            safeRunOnUiThread(() -> showMenus(loaded));
        }).start();
    }

    private void showMenus(List<GenericMenu> menus) {
        progress.setVisibility(View.GONE);
        // Only a null load result counts as an error; an empty list is shown as an empty menu.
        if (menus == null) {
            IceDialog.showMessage(getActivity(), IceDescriptions.get("global", "loadErrorText"));
            return;
        }
        // ArrayAdapter writes each item's toString into the menuitem_title view of each row.
        list.setAdapter(new ArrayAdapter<>(context, R.layout.menu_item_layout, R.id.menuitem_title, menus));
        // The fragment's "systemFunction" argument is passed to the router as the parent function
        // of every item.
        list.setOnItemClickListener(createMenuListener(getArguments().getString("systemFunction")));
    }

    /** The router of this sub-menu's clicks. */
    protected AdapterView.OnItemClickListener createMenuListener(String parentFunction) {
        // Hook overridden by subclasses; here clicks go to changeFragmentListener.
        return new MenuItemClickListener(context, parentFunction, changeFragmentListener);
    }

    @Override
    protected void setIceDescriptions() {
    }
}
