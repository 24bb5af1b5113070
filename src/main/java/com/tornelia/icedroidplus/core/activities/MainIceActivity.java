package com.tornelia.icedroidplus.core.activities;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuItemClickListener;

import java.util.List;

/**
 * The main screen: the hotel's main menu. On a tablet the chosen pages show in the content area beside the menu;
 * on a phone they are pushed over the menu, and back returns.
 */
public class MainIceActivity extends BaseIceActivity
        implements BaseIceFragment.ChangeFragmentListener, BaseIceFragment.PhoneFragmentStackListener {

    public static final String TAG = "MainIceActivity";
    /** The main menu service, relative to icsUrl. */
    public static final String MAIN_MENU_URL = "WSGuestService.asmx/getUserMainMenus";

    protected TextViewPlus title;
    protected ImageButton back;
    protected AbsListView menuList;
    protected View content;
    protected View progress;
    protected boolean tablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclasses may give another layout, but it must hold the same view ids that getViews
        // binds.
        super.onCreate(savedInstanceState, getLayoutResId());
        // Runs after super.onCreate because it uses the progress view bound in getViews.
        loadMenu();
        // The start asks phones to check for room controls: they open when the property names a gateway and a room.
        if (savedInstanceState == null && getIntent().getBooleanExtra("checkRoomControls", false)
                && !TextUtils.isEmpty(GlobalSettings.getInstance().roomControlsUrl)
                && !TextUtils.isEmpty(GlobalSettings.getInstance().roomControlsRoom)) {
            // Only on first creation, so recreating the screen does not open room controls again.
            startActivity(new Intent(this, RoomControlsIceActivity.class));
        }
    }

    protected int getLayoutResId() {
        return R.layout.main_activity_layout;
    }

    @Override
    protected void getViews() {
        // Set before showStack, which reads it.
        tablet = Utility.isTabletDevice(this);
        findViewById(R.id.mainactivity_header).setBackground(mTheme.colorHeaderBgGradient(context));
        title = findViewById(R.id.mainactivity_title);
        back = findViewById(R.id.mainactivity_back);
        back.setImageDrawable(mTheme.navBackButtonSelector(context));
        menuList = findViewById(R.id.mainactivity_menu);
        content = findViewById(R.id.mainactivity_content);
        progress = findViewById(R.id.mainactivity_progress);
        // Called here so that a back stack restored after recreation gets the right visibility and
        // title at once.
        showStack();
    }

    @Override
    protected void setIceDescriptions() {
        title.setText(HotelInformation.getInstance().name);
    }

    @Override
    protected void setListeners() {
        back.setOnClickListener(v -> onBackPressed());
        // The device type picks the route: on a tablet menu choices call changeFragment, on a
        // phone pushFragment. The casts choose the constructor overload.
        menuList.setOnItemClickListener(tablet
                ? new MainMenuItemClickListener(this, (BaseIceFragment.ChangeFragmentListener) this)
                : new MainMenuItemClickListener(this, (BaseIceFragment.PhoneFragmentStackListener) this));
        // Every push and pop re-runs showStack, keeping the back button, panes and title in step.
        getFragmentManager().addOnBackStackChangedListener(this::showStack);
    }

    /** Loads the main menu off the UI thread and shows it. */
    protected void loadMenu() {
        progress.setVisibility(View.VISIBLE);
        // The menu is fetched off the UI thread and shown back on it, since views may only be
        // touched there.
        new Thread(() -> {
            List<GenericMenu> menus = GenericMenu.load(this, MAIN_MENU_URL, null, null);
            runOnUiThread(() -> showMenu(menus));
        }).start();
    }

    protected void showMenu(List<GenericMenu> menus) {
        progress.setVisibility(View.GONE);
        // Null means the load failed: an error is shown and the menu stays empty. An empty list
        // shows an empty menu.
        if (menus == null) {
            showMessageDialog(IceDescriptions.get("global", "loadErrorText"));
        } else {
            // Each row shows the GenericMenu's toString in menuitem_title.
            menuList.setAdapter(new ArrayAdapter<>(this, R.layout.menu_item_layout, R.id.menuitem_title, menus));
        }
    }

    /** Tablet: shows the fragment in the content area, at the given width weight against the menu's 1. */
    @Override
    public void changeFragment(BaseIceFragment fragment, String title, String image, float weight) {
        ((LinearLayout.LayoutParams) content.getLayoutParams()).weight = weight;
        // Changing the params in place does not trigger layout by itself. With weight 2 the
        // content takes two thirds of the width.
        content.requestLayout();
        show(fragment, title);
    }

    /** Phone: pushes the fragment over the menu; the bitmap is the header image it starts with. */
    @Override
    public void pushFragment(BaseIceFragment fragment, Bitmap bitmap) {
        // A header image the fragment already has is kept.
        if (fragment.currentVisibleBitmap == null) {
            fragment.currentVisibleBitmap = bitmap;
        }
        Bundle args = fragment.getArguments();
        // The back-stack entry's name is the page title: "title", else "name", else null.
        // showStack reads it back.
        show(fragment, args == null ? null : args.getString("title", args.getString("name")));
    }

    private void show(BaseIceFragment fragment, String pageTitle) {
        // Each page is one back-stack entry, so a pop brings back the previous page, or on a phone
        // the menu.
        getFragmentManager().beginTransaction()
                .replace(R.id.mainactivity_content, fragment)
                .addToBackStack(pageTitle)
                .commit();
    }

    /** Shows the menu or the pushed pages, and the title of the page on top. */
    private void showStack() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        boolean stacked = count > 0;
        back.setVisibility(stacked ? View.VISIBLE : View.GONE);
        // On a tablet the menu and content stay visible side by side; only the phone swaps them.
        if (!tablet) {
            menuList.setVisibility(stacked ? View.GONE : View.VISIBLE);
            content.setVisibility(stacked ? View.VISIBLE : View.GONE);
        }
        if (title != null) {
            // The top entry is the last one, count - 1. A page without a name falls back to the
            // hotel name.
            String pageTitle = stacked ? fm.getBackStackEntryAt(count - 1).getName() : null;
            title.setText(pageTitle != null ? pageTitle : HotelInformation.getInstance().name);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes one page at a time before it leaves the screen.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
