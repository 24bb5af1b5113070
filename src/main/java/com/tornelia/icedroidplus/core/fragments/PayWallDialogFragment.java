/*
 * Pay wall for one premium menu item, passed as the "menu" argument. The upgrade button checks the
 * guest's premium access when pressed. With access, the dialog closes and the item is handed to
 * the menu listener, if one was set. Without it, the message changes and the dialog stays open.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.IMenuItemClickListener;

/**
 * The pay wall of a premium menu item (the "menu" argument). The item opens, through the menu listener, only once
 * the guest has premium access; otherwise the wall stays.
 */
public class PayWallDialogFragment extends BaseIceDialogFragment {

    private GenericMenu menu;
    /**
     * Optional; set before the guest presses upgrade, or the item is not opened.
     */
    private IMenuItemClickListener menuListener;
    private TextViewPlus title;
    private TextViewPlus message;
    private ButtonPlus upgrade;

    public void setMenuListener(IMenuItemClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.pay_wall_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        // Read here and used by setIceDescriptions for the title, so loadFragment must run first.
        menu = getArguments().getParcelable("menu");
        view.setBackground(mTheme.rectRoundCornerGradientForm(context));
        title = view.findViewById(R.id.paywall_title);
        message = view.findViewById(R.id.paywall_message);
        upgrade = view.findViewById(R.id.paywall_upgrade);
        upgrade.setBackground(mTheme.buttonBgPressedSelector(context));
        upgrade.setOnClickListener(v -> openIfPremium());
        bindCloseButton(R.id.paywall_close);
    }

    @Override
    protected void setIceDescriptions() {
        title.setText(menu.title);
        message.setText(IceDescriptions.get("paywall", "premiumText"));
        upgrade.setText(IceDescriptions.get("paywall", "upgradeLabel"));
    }

    private void openIfPremium() {
        // Checked on each press, so access granted while the wall is open counts.
        if (GuestUserInfo.getInstance().isPremiumAllowed()) {
            // Dismissed before the item opens, so the next screen is not shown under the wall.
            dismiss();
            if (menuListener != null) {
                menuListener.determineMenuAction(menu);
            }
        } else {
            // Swaps the premium text for the not-premium text; pressing again repeats the check.
            message.setText(IceDescriptions.get("paywall", "notPremiumText"));
        }
    }
}
