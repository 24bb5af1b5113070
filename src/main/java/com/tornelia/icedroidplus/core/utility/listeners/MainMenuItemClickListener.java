/*
 * Turns a click on a hotel-style guest menu entry into the matching screen, dialog, external app
 * or browser page. A click passes through onItemClick, which records the selection and either
 * shows a pay wall or goes to checkMenu; checkMenu may ask for a PIN first; determineMenuAction
 * then branches on the entry's systemFunction text. Tablets and phones take separate branches:
 * tablet screens go through the ChangeFragmentListener, phone screens through the
 * PhoneFragmentStackListener. The Context field is shared by every path and is cast to Activity
 * whenever a dialog is shown or a tablet transition is set, so it must be an Activity.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.DailyEventsIceActivity;
import com.tornelia.icedroidplus.core.activities.MapIceActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.CommentCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.DailyEventsFragment;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PhoneSubMenuFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PostCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.RequestDialogFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowActivity;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.regex.Pattern;

/**
 * Each instance keeps at most one of the two navigation listeners, depending on which constructor
 * built it; the other stays null, and every use of either listener checks for null first, so calls
 * that need the missing one do nothing.
 */
public class MainMenuItemClickListener implements IMenuItemClickListener {
    public static final String TAG = "MenuClickListener";

    /**
     * Used to start activities, read the package manager and, after a cast to Activity, reach the
     * fragment manager and pending transitions; passing a non-Activity context fails with a
     * ClassCastException on those paths.
     */
    private Context context;
    /**
     * Set only by the tablet constructor; the tablet navigation helpers do nothing while it is
     * null.
     */
    private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
    /**
     * Set only by the phone constructor; phoneNavigateFragment pushes nothing while it is null.
     */
    private BaseIceFragment.PhoneFragmentStackListener phoneFragmentStackListener;

    /**
     * Builds a listener for the tablet layout, so phone sub-menu pushes through
     * phoneNavigateFragment do nothing.
     */
    public MainMenuItemClickListener(Context context, BaseIceFragment.ChangeFragmentListener listener) {
        this.context = context;
        this.changeFragmentListener = listener;
    }

    /**
     * Builds a listener for the phone layout, so the tablet fragment helpers do nothing because
     * changeFragmentListener stays null.
     */
    public MainMenuItemClickListener(Context context, BaseIceFragment.PhoneFragmentStackListener phoneFragmentStackListener) {
        this.context = context;
        this.phoneFragmentStackListener = phoneFragmentStackListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        // The adapter must hold GenericMenu items; any other item type fails this cast with a
        // ClassCastException.
        GenericMenu menu = (GenericMenu) parent.getItemAtPosition(i);
        onItemClick(menu);
    }

    /**
     * Entry point for both adapter clicks and direct calls. The selection is recorded and
     * announced before the premium check, so an entry that ends at the pay wall still counts as
     * selected.
     */
    public void onItemClick(GenericMenu menu) {
        IceLogger.d(TAG, "clicked function: " + menu.systemFunction);

        // Logs the selection against the configured server address with the entry's title and id
        // and the current guest id.
        ActivityAccess.getInstance().recordActivity(GlobalSettings.getInstance().icsUrl, menu.title, menu.id, GuestUserInfo.getInstance().guestUserId);

        ActivityAccess.getInstance().onMenuSelected(menu);

        // Premium menus require premium access, otherwise show the pay wall
        if (menu.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed())
            showPayWall(menu);
        else
            checkMenu(menu);
    }

    /**
     * Puts the optional PIN prompt in front of determineMenuAction; entries without a PIN go
     * straight to the action.
     */
    private void checkMenu(GenericMenu menu) {
        if (menu.requiresPin()) {
            Bundle args2 = new Bundle();
            // The expected PIN travels to the dialog in its arguments.
            args2.putString("pin", menu.pin);

            PinDialogFragment dialog = new PinDialogFragment();
            dialog.setArguments(args2);
            // The action runs on dismissal only when isPinSubmitted() reports success, so
            // cancelling or closing the dialog without a valid entry leaves the menu unopened.
            dialog.setOnIceDialogDismissListener(() -> {
                // Dialog close listener
                // If the user successfully supplied a pin,
                // continue with the menu action.
                if (dialog.isPinSubmitted())
                    determineMenuAction(menu);
            });

            // Show PIN Dialog
            showDialog(dialog, "PinDialogFragment");
        } else {
            determineMenuAction(menu);
        }
    }

    /**
     * Compares systemFunction with equalsIgnoreCase in a fixed chain, so "dining" and "Dining"
     * pick the same branch and the first match wins. Unmatched names are only logged. A
     * systemFunction of null throws a NullPointerException at the first comparison.
     */
    @Override
    public void determineMenuAction(GenericMenu menu) {
        Bundle args;
        Intent intent;
        // Switch the view and start a new Fragment screen
        if (Utility.isTabletDevice(context)) {
            // Tablet branches use imageXLarge and add a fade transition after each activity
            // launch; the phone branches further down use imageLarge and launch without an
            // explicit transition.
            if (menu.systemFunction.equalsIgnoreCase("Link")) {
                // Order of the three link cases: an installed package name wins, then a bare URI
                // scheme, then the in-app browser.
                if (Utility.doesPackageExistOnDevice(menu.link, context)) {
                    //open the installed external app
                    PackageManager packageManager = context.getPackageManager();
                    // menu.link is treated as a package name here and resolved to that app's
                    // launch intent.
                    Intent newIntent = packageManager.getLaunchIntentForPackage(menu.link);
                    // CLEAR_TOP together with SINGLE_TOP brings an already running instance
                    // forward instead of stacking a new copy.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(newIntent);

                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (Pattern.matches("^[A-Za-z0-9]+://$", menu.link)) {
                    //launch external app by URI scheme, for example: (spotify://)
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(menu.link));
                    context.startActivity(intent);

                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // Everything else opens inside the app's own browser activity, which receives
                    // the raw link as its url extra.
                    intent = new Intent(context, BrowserIceActivity.class);
                    intent.putExtra("url", menu.link);
                    context.startActivity(intent);

                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            } else if (menu.systemFunction.equalsIgnoreCase("Links Menu")) {
                args = new Bundle();
                // The url is a relative service path; MenuFragment receives it together with the
                // systemFunction and menu id.
                args.putString("url", "WSPartners.asmx/getUserPartnerMenus");
                args.putString("systemFunction", menu.systemFunction);
                args.putString("menuId", menu.id);
                BaseIceFragment menuFrag = new MenuFragment();
                menuFrag.setArguments(args);

                // Sub-menu fragments pass 2f as the weight to changeFragment, while content
                // screens in tabletNavigateFragmentContent pass 3f.
                tabletNavigateFragmentMenu(menuFrag, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Hotel Information")) {
                args = new Bundle();
                args.putString("url", "WSGuestService.asmx/getHotelInfo");
                // On tablets the info screen's name comes from systemFunction; the phone branch
                // passes menu.title instead.
                args.putString("name", menu.systemFunction);
                args.putString("cardImage", menu.imageXLarge);
                args.putBoolean("overrideAuthentication", menu.overrideAuthentication);

                BaseIceFragment info = new InfoFragment();
                info.setArguments(args);

                // Hotel information on tablets is sent with a null image, unlike the other tablet
                // content call for Daily Events.
                tabletNavigateFragmentContent(info, menu.title, null);
            } else if (menu.systemFunction.equalsIgnoreCase("Local Attractions")) {
                args = new Bundle();
                // Same shape as the partner menu above, minus the menuId argument; the four
                // branches below it differ only in their service path.
                args.putString("url", "WSGuestService.asmx/getUserLAMenus");
                args.putString("systemFunction", menu.systemFunction);
                BaseIceFragment menuFrag = new MenuFragment();
                menuFrag.setArguments(args);

                tabletNavigateFragmentMenu(menuFrag, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Recreation")) {
                args = new Bundle();
                args.putString("url", "WSGuestService.asmx/getUserRecreationMenus");
                args.putString("systemFunction", menu.systemFunction);
                BaseIceFragment menuFrag = new MenuFragment();
                menuFrag.setArguments(args);

                tabletNavigateFragmentMenu(menuFrag, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Transportation")) {
                args = new Bundle();
                args.putString("url", "WSTransportationService.asmx/getUserTransportationMenus");
                args.putString("systemFunction", menu.systemFunction);
                BaseIceFragment menuFrag = new MenuFragment();
                menuFrag.setArguments(args);

                tabletNavigateFragmentMenu(menuFrag, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Housekeeping")) {
                args = new Bundle();
                args.putString("url", "WSHouseKeeping.asmx/getUserTopMenus");
                args.putString("systemFunction", menu.systemFunction);
                BaseIceFragment menuFrag = new MenuFragment();
                menuFrag.setArguments(args);

                tabletNavigateFragmentMenu(menuFrag, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Dining")) {
                args = new Bundle();
                args.putString("url", "WSDiningService.asmx/getUserRestaurantMenus");
                args.putString("systemFunction", menu.systemFunction);
                BaseIceFragment menuFrag = new MenuFragment();
                menuFrag.setArguments(args);

                tabletNavigateFragmentMenu(menuFrag, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Map & Directions")) {
                // Tablet map launch sends no extras; the phone branch adds the title.
                intent = new Intent(context, MapIceActivity.class);
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (menu.systemFunction.equalsIgnoreCase("Wake-up Call")) {
                // The six request entries differ only in their RequestType and share one dialog
                // through showRequest.
                showRequest(RequestType.WAKE_UP_CALL, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Valet Parking")) {
                showRequest(RequestType.VALET_PARKING, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Valet")) {
                showRequest(RequestType.CUSTOM_VALET, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Concierge")) {
                showRequest(RequestType.CONCIERGE, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Concierge")) {
                showRequest(RequestType.CUSTOM_CONCIERGE, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
                showRequest(RequestType.MISCELLANEOUS, menu.systemFunction, menu.id, menu.imageXLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Video")) {
                // A missing or empty video address shows a one-button notice instead of the player
                // dialog.
                if (!Utility.isStringNullOrEmpty(menu.video)) {
                    args = new Bundle();
                    args.putString("url", menu.video);

                    VideoDialogFragment dialog = new VideoDialogFragment();
                    dialog.setArguments(args);
                    showDialog(dialog, "VideoDialogFragment");
                } else {
                    // The notice text and button label are looked up by section and key in
                    // IceDescriptions; the button simply dismisses the dialog.
                    IceDialog iceDialog = new IceDialog(context);
                    iceDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                    iceDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                    iceDialog.setGrayButtonClickListener(view -> iceDialog.dismiss());
                    iceDialog.show();
                }
            } else if (menu.systemFunction.equalsIgnoreCase("Spa Services")) {
                // Spa and Store open the same store activity; Store also sends the menu id and the
                // CUSTOM store type, while Spa sends the SPA type.
                intent = new Intent(context, StoreIceActivity.class);
                intent.putExtra("title", menu.title);
                intent.putExtra("storeType", StoreType.SPA);
                intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (menu.systemFunction.equalsIgnoreCase("Store")) {
                intent = new Intent(context, StoreIceActivity.class);
                intent.putExtra("title", menu.title);
                intent.putExtra("storeType", StoreType.CUSTOM);
                intent.putExtra("menuId", menu.id);
                intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (menu.systemFunction.equalsIgnoreCase("Internet")) {
                // Unlike Link, the Internet entry on tablets always uses the in-app browser and
                // turns on its address bar.
                intent = new Intent(context, BrowserIceActivity.class);
                intent.putExtra("url", menu.link);
                intent.putExtra("showAddressBar", true);
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else if (menu.systemFunction.equalsIgnoreCase("Comment Card")) {
                // The comment card dialog only receives the card image.
                args = new Bundle();
                args.putString("cardImage", menu.imageXLarge);

                CommentCardDialogFragment dialog = new CommentCardDialogFragment();
                dialog.setArguments(args);
                showDialog(dialog, "CommentCardDialogFragment");
            } else if (menu.systemFunction.equalsIgnoreCase("Daily Events")) {
                // Daily events on tablets opens as a content fragment with an empty argument
                // bundle; phones launch a separate activity instead.
                args = new Bundle();
                BaseIceFragment dailyEventFrag = new DailyEventsFragment();
                dailyEventFrag.setArguments(args);

                tabletNavigateFragmentContent(dailyEventFrag, menu.title, menu.imageXLarge);
            } else if (menu.systemFunction.equalsIgnoreCase("Post Card")) {
                args = new Bundle();
                // The post card dialog receives only the menu id.
                args.putString("id", menu.id);

                PostCardDialogFragment dialog = new PostCardDialogFragment();
                dialog.setArguments(args);
                showDialog(dialog, "CommentCardDialogFragment");
            } else {
                // Unknown functions on tablets are logged at debug level; the phone branch logs
                // them as warnings.
                IceLogger.d(TAG, menu.title + " is not supported in this version.");
            }
        } else {
            // On phones Link and Internet share one path, and its last step hands the page to an
            // external app through ACTION_VIEW rather than the in-app browser.
            if (menu.systemFunction.equalsIgnoreCase("Link") || menu.systemFunction.equalsIgnoreCase("Internet")) {
                // Same first two checks as the tablet Link branch, without the fade transition.
                if (Utility.doesPackageExistOnDevice(menu.link, context)) {
                    //open the installed external app
                    PackageManager packageManager = context.getPackageManager();
                    Intent newIntent = packageManager.getLaunchIntentForPackage(menu.link);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(newIntent);
                } else if (Pattern.matches("^[A-Za-z0-9]+://$", menu.link)) {
                    //launch external app by URI scheme, for example: (spotify://)
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(menu.link));
                    context.startActivity(intent);
                } else {
                    // Open the URI in a web browser without the app
                    String link = menu.link;
                    if (!link.startsWith("http://") && !link.startsWith("https://"))
                        link = "http://" + link;

                    Uri uri = Uri.parse(link);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            } else if (menu.systemFunction.equalsIgnoreCase("Links Menu")) {
                // Phone sub-menus use PhoneSubMenuFragment, which unlike the tablet MenuFragment
                // also receives menuId and title in every branch and the large image through
                // setImage.
                args = new Bundle();
                args.putString("url", "WSPartners.asmx/getUserPartnerMenus");
                args.putString("systemFunction", menu.systemFunction);
                args.putString("menuId", menu.id);
                args.putString("title", menu.title);
                BaseIceFragment frag = new PhoneSubMenuFragment();
                frag.setArguments(args);
                ((PhoneSubMenuFragment) frag).setImage(menu.imageLarge);

                // The new screen is pushed onto the phone fragment stack, which is what allows
                // back navigation.
                phoneNavigateFragment(frag);
            } else if (menu.systemFunction.equalsIgnoreCase("Hotel Information")) {
                args = new Bundle();
                args.putString("url", "WSGuestService.asmx/getHotelInfo");
                // Phones pass the menu title as the info screen's name.
                args.putString("name", menu.title);
                args.putString("cardImage", menu.imageLarge);
                args.putBoolean("overrideAuthentication", menu.overrideAuthentication);

                BaseIceFragment frag = new InfoFragment();
                frag.setArguments(args);

                phoneNavigateFragment(frag);
            } else if (menu.systemFunction.equalsIgnoreCase("Local Attractions")) {
                args = new Bundle();
                args.putString("url", "WSGuestService.asmx/getUserLAMenus");
                args.putString("systemFunction", menu.systemFunction);
                args.putString("menuId", menu.id);
                args.putString("title", menu.title);
                BaseIceFragment frag = new PhoneSubMenuFragment();
                frag.setArguments(args);
                ((PhoneSubMenuFragment) frag).setImage(menu.imageLarge);

                phoneNavigateFragment(frag);
            } else if (menu.systemFunction.equalsIgnoreCase("Recreation")) {
                args = new Bundle();
                args.putString("url", "WSGuestService.asmx/getUserRecreationMenus");
                args.putString("systemFunction", menu.systemFunction);
                args.putString("menuId", menu.id);
                args.putString("title", menu.title);
                BaseIceFragment frag = new PhoneSubMenuFragment();
                frag.setArguments(args);
                ((PhoneSubMenuFragment) frag).setImage(menu.imageLarge);

                phoneNavigateFragment(frag);
            } else if (menu.systemFunction.equalsIgnoreCase("Transportation")) {
                args = new Bundle();
                args.putString("url", "WSTransportationService.asmx/getUserTransportationMenus");
                args.putString("systemFunction", menu.systemFunction);
                args.putString("menuId", menu.id);
                args.putString("title", menu.title);
                BaseIceFragment frag = new PhoneSubMenuFragment();
                frag.setArguments(args);
                ((PhoneSubMenuFragment) frag).setImage(menu.imageLarge);

                phoneNavigateFragment(frag);
            } else if (menu.systemFunction.equalsIgnoreCase("Housekeeping")) {
                args = new Bundle();
                args.putString("url", "WSHouseKeeping.asmx/getUserTopMenus");
                args.putString("systemFunction", menu.systemFunction);
                args.putString("menuId", menu.id);
                args.putString("title", menu.title);
                BaseIceFragment frag = new PhoneSubMenuFragment();
                frag.setArguments(args);
                ((PhoneSubMenuFragment) frag).setImage(menu.imageLarge);

                phoneNavigateFragment(frag);
            } else if (menu.systemFunction.equalsIgnoreCase("Dining")) {
                args = new Bundle();
                args.putString("url", "WSDiningService.asmx/getUserRestaurantMenus");
                args.putString("systemFunction", menu.systemFunction);
                args.putString("menuId", menu.id);
                args.putString("title", menu.title);
                BaseIceFragment frag = new PhoneSubMenuFragment();
                frag.setArguments(args);
                ((PhoneSubMenuFragment) frag).setImage(menu.imageLarge);

                phoneNavigateFragment(frag);
            } else if (menu.systemFunction.equalsIgnoreCase("Map & Directions")) {
                // Phone map launch adds the title extra and sets no explicit transition.
                intent = new Intent(context, MapIceActivity.class);
                intent.putExtra("title", menu.title);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Wake-up Call")) {
                // Phone requests pass imageLarge as the card image; the arguments otherwise match
                // the tablet calls.
                showRequest(RequestType.WAKE_UP_CALL, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Valet Parking")) {
                showRequest(RequestType.VALET_PARKING, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Valet")) {
                showRequest(RequestType.CUSTOM_VALET, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Concierge")) {
                showRequest(RequestType.CONCIERGE, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Concierge")) {
                showRequest(RequestType.CUSTOM_CONCIERGE, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
                showRequest(RequestType.MISCELLANEOUS, menu.systemFunction, menu.id, menu.imageLarge, menu.overrideAuthentication);
            } else if (menu.systemFunction.equalsIgnoreCase("Video")) {
                // Same empty-video fallback dialog as on tablets.
                if (!Utility.isStringNullOrEmpty(menu.video)) {
                    args = new Bundle();
                    args.putString("url", menu.video);

                    VideoDialogFragment dialog = new VideoDialogFragment();
                    dialog.setArguments(args);
                    showDialog(dialog, "VideoDialogFragment");
                } else {
                    IceDialog iceDialog = new IceDialog(context);
                    iceDialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                    iceDialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                    iceDialog.setGrayButtonClickListener(view -> iceDialog.dismiss());
                    iceDialog.show();
                }
            } else if (menu.systemFunction.equalsIgnoreCase("Spa Services")) {
                // Same store launches as on tablets, without the fade transition.
                intent = new Intent(context, StoreIceActivity.class);
                intent.putExtra("title", menu.title);
                intent.putExtra("storeType", StoreType.SPA);
                intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Store")) {
                intent = new Intent(context, StoreIceActivity.class);
                intent.putExtra("title", menu.title);
                intent.putExtra("storeType", StoreType.CUSTOM);
                intent.putExtra("menuId", menu.id);
                intent.putExtra("overrideAuthentication", menu.overrideAuthentication);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Comment Card")) {
                args = new Bundle();
                args.putString("cardImage", menu.imageLarge);

                CommentCardDialogFragment dialog = new CommentCardDialogFragment();
                dialog.setArguments(args);
                showDialog(dialog, "CommentCardDialogFragment");
            } else if (menu.systemFunction.equalsIgnoreCase("Daily Events")) {
                // Daily events on phones opens its own activity with the title and large image.
                intent = new Intent(context, DailyEventsIceActivity.class);
                intent.putExtra("title", menu.title);
                intent.putExtra("cardImage", menu.imageLarge);
                context.startActivity(intent);
            } else if (menu.systemFunction.equalsIgnoreCase("Post Card")) {
                args = new Bundle();
                args.putString("id", menu.id);

                PostCardDialogFragment dialog = new PostCardDialogFragment();
                dialog.setArguments(args);
                showDialog(dialog, "CommentCardDialogFragment");
            } else if (menu.systemFunction.equalsIgnoreCase("Mobile Key")) {
                // Mobile Key is handled only on phones; on a tablet the name falls through to the
                // unsupported log line.
                MobileKeyFlowActivity.Companion.startMobileKeyFlowActivity(context);
            } else {
                // Unmatched phone functions are logged as warnings and the click has no other
                // effect.
                IceLogger.w(TAG, menu.title + " is not supported in this version.");
            }
        }
    }

    // Tablet menu navigation
    private void tabletNavigateFragmentMenu(BaseIceFragment frag, String title, String image) {
        // Does nothing when this listener was built with the phone constructor.
        if (changeFragmentListener != null) {
            // Gives the new fragment a forwarding listener so the fragment's own navigation
            // requests reach the same changeFragmentListener; the field is checked again when the
            // request arrives.
            frag.setChangeFragmentListener((iceFragment, s, s2, weight) -> {
                if (changeFragmentListener != null)
                    changeFragmentListener.changeFragment(iceFragment, s, s2, weight);
            });
            // Shows the sub-menu with weight 2f.
            changeFragmentListener.changeFragment(frag, title, image, 2f);
        }
    }

    // Tablet content navigation
    private void tabletNavigateFragmentContent(BaseIceFragment frag, String title, String image) {
        // Same forwarding setup as tabletNavigateFragmentMenu; only the weight differs.
        if (changeFragmentListener != null) {
            frag.setChangeFragmentListener((iceFragment, s, s2, weight) -> {
                if (changeFragmentListener != null)
                    changeFragmentListener.changeFragment(iceFragment, s, s2, weight);
            });
            // Shows the content screen with weight 3f.
            changeFragmentListener.changeFragment(frag, title, image, 3f);
        }
    }

    // Request Menu Item
    private void showRequest(RequestType type, String systemFunction, String menuId, String cardImage, boolean overrideAuthentication) {
        Bundle args = new Bundle();
        // The dialog receives the string from getFunction(), not the enum itself.
        args.putString("type", type.getFunction());
        args.putString("systemFunction", systemFunction);
        args.putString("menuId", menuId);
        args.putString("cardImage", cardImage);
        args.putBoolean("overrideAuthentication", overrideAuthentication);

        RequestDialogFragment dialog = new RequestDialogFragment();
        dialog.setArguments(args);
        showDialog(dialog, "RequestDialogFragment");
    }

    // Show dialog
    private void showDialog(BaseIceDialogFragment dialog, String tag) {
        // Uses the platform fragment manager of the Activity behind the context; the tag names the
        // dialog within that manager.
        dialog.show(((Activity) context).getFragmentManager(), tag);
    }


    /**
     * Pushes a phone screen and wires it so that screens it opens are pushed onto the same stack.
     */
    private void phoneNavigateFragment(BaseIceFragment frag) {
        // To allow for back navigation
        frag.setPhoneFragmentStackListener((iceFragment, bitmap) -> {
            // Checked when the child pushes, so a listener built with the tablet constructor
            // silently drops nested pushes.
            if (phoneFragmentStackListener != null) {
                phoneFragmentStackListener.pushFragment(iceFragment, bitmap);
            }
        });

        if (phoneFragmentStackListener != null) {
            // The fragment's currentVisibleBitmap is read right after construction and passed
            // along with it.
            phoneFragmentStackListener.pushFragment(frag, frag.currentVisibleBitmap);
        }
    }

    /**
     * Shows the pay wall for a premium entry that the current guest may not open.
     */
    private void showPayWall(GenericMenu menu) {
        Bundle args = new Bundle();
        // The whole GenericMenu is passed as a Parcelable so the dialog knows which entry was
        // chosen.
        args.putParcelable("menu", menu);

        PayWallDialogFragment payWall = new PayWallDialogFragment();
        payWall.setArguments(args);
        // Registers this object, whose interface includes determineMenuAction, as the pay wall's
        // menu listener.
        payWall.setMenuListener(this);
        // Shown through the Activity's platform fragment manager, like every other dialog here.
        payWall.show(((Activity) context).getFragmentManager(), "PayWallDialogFragment");
    }

}
