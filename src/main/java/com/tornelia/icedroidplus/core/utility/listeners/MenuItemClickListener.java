/*
 * Turns a tap on a menu list row into the matching screen, dialog, store activity or external app
 * launch. onItemClick reads the tapped GenericMenu and records the selection. It then shows a
 * paywall for premium items the guest may not use, or goes through checkMenu, which may ask for a
 * PIN before calling determineMenuAction. determineMenuAction branches first on whether the device
 * is a tablet, then on the item's systemFunction and the parentFunction given at construction.
 * Tablet navigation goes through a ChangeFragmentListener and phone navigation through a
 * PhoneFragmentStackListener. Each constructor sets only one of these, so the object has to be
 * built with the constructor that matches the layout in use.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.PassBoardingInfo;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.fragments.CommentCardDialogFragment;
import com.tornelia.icedroidplus.core.fragments.FlightStatsFragment;
import com.tornelia.icedroidplus.core.fragments.InfoFragment;
import com.tornelia.icedroidplus.core.fragments.MenuFragment;
import com.tornelia.icedroidplus.core.fragments.PayWallDialogFragment;
import com.tornelia.icedroidplus.core.fragments.PhoneSubMenuFragment;
import com.tornelia.icedroidplus.core.fragments.PinDialogFragment;
import com.tornelia.icedroidplus.core.fragments.RequestDialogFragment;
import com.tornelia.icedroidplus.core.fragments.VideoDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements IMenuItemClickListener, so it can be set on an AdapterView of GenericMenu rows. It is
 * also passed to PayWallDialogFragment as that dialog's menu listener. It keeps no state other
 * than what the constructors set.
 */
public class MenuItemClickListener implements IMenuItemClickListener {

    /**
     * Used as the log tag for every debug line written here.
     */
    public static final String TAG = "MenuClickListener";

    private Context context;
    /**
     * This is the systemFunction of the menu that holds the clicked rows, compared
     * case-insensitively with names such as "Housekeeping" or "Dining". equalsIgnoreCase is called
     * on it for every item that is not Link, Links Menu or Video, so it must not be null.
     */
    private String parentFunction;
    /**
     * Set only by the tablet constructor. When it is null, both tablet navigation helpers return
     * without doing anything.
     */
    private BaseIceFragment.ChangeFragmentListener changeFragmentListener;
    /**
     * Set only by the phone constructor. It is sent with each fragment that phoneNavigateFragment
     * pushes directly, and it is not refreshed later.
     */
    private Bitmap currentVisibleBitmap;
    /**
     * Set only by the phone constructor. When it is null, phoneNavigateFragment pushes nothing.
     */
    private BaseIceFragment.PhoneFragmentStackListener phoneFragmentStackListener;

    /**
     * Tablet form: phoneFragmentStackListener and currentVisibleBitmap stay null.
     */
    public MenuItemClickListener(Context context,
                                 String parentFunction,
                                 BaseIceFragment.ChangeFragmentListener changeFragmentListener) {
        this.context = context;
        this.parentFunction = parentFunction;
        this.changeFragmentListener = changeFragmentListener;
    }

    /**
     * Phone form: changeFragmentListener stays null, so any tablet branch reached with this object
     * navigates nowhere.
     */
    public MenuItemClickListener(Context context,
                                 String parentFunction,
                                 BaseIceFragment.PhoneFragmentStackListener phoneFragmentStackListener,
                                 Bitmap currentVisibleBitmap) {
        this.context = context;
        this.parentFunction = parentFunction;
        this.phoneFragmentStackListener = phoneFragmentStackListener;
        this.currentVisibleBitmap = currentVisibleBitmap;
    }

    /**
     * The adapter must return GenericMenu objects, because the row is cast without a check.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        GenericMenu menu = (GenericMenu) adapterView.getItemAtPosition(position);
        IceLogger.d(TAG, "clicked function: " + menu.systemFunction);
        IceLogger.d(TAG, "parent function: " + parentFunction);
        // Recording and onMenuSelected run before the premium test. A click is therefore logged
        // and reported even when the paywall then blocks it.
        ActivityAccess.getInstance().recordActivity(GlobalSettings.getInstance().icsUrl,
                menu.title,
                menu.id,
                GuestUserInfo.getInstance().guestUserId);
        ActivityAccess.getInstance().onMenuSelected(menu);
        // A premium item opens directly only when isPremiumAllowed returns true. Otherwise only
        // the paywall is shown, and neither the PIN check nor the menu action runs from here.
        if (menu.isPremium && !GuestUserInfo.getInstance().isPremiumAllowed()) {
            showPayWall(menu);
        } else {
            checkMenu(menu);
        }
    }

    /**
     * Any item that needs a PIN goes through PinDialogFragment first; all other items go straight
     * to determineMenuAction.
     */
    private void checkMenu(GenericMenu menu) {
        if (menu.requiresPin()) {
            Bundle args = new Bundle();
            // The item's pin is handed to the dialog as an argument under the "pin" key.
            args.putString("pin", menu.pin);
            PinDialogFragment dialogFragment = new PinDialogFragment();
            dialogFragment.setArguments(args);
            // The listener is attached before show so the dismiss is always seen. The action runs
            // only if isPinSubmitted is true, so closing the dialog without submitting drops the
            // click.
            dialogFragment.setOnIceDialogDismissListener(() -> {
                if (dialogFragment.isPinSubmitted())
                    determineMenuAction(menu);
            });
            showDialog(dialogFragment, "PinDialogFragment");
        } else {
            determineMenuAction(menu);
        }
    }

    /**
     * Does no premium or PIN check of its own, because onItemClick and checkMenu do those first.
     * Both halves test in the same order: Link, Links Menu, Video and Information Page by
     * systemFunction whatever the parent is, then the parents Housekeeping, Transportation and
     * Dining, then Comment Card and Custom Miscellaneous. Because of that order, a Comment Card
     * item under a Housekeeping parent reaches showRequest, not the comment card dialog. Every
     * string test ignores case.
     */
    @Override
    public void determineMenuAction(GenericMenu menuItem) {
        // The tablet half uses imageXLarge and shows screens in panes through
        // changeFragmentListener. The phone half mostly uses imageLarge and pushes screens on the
        // phone stack.
        if (Utility.isTabletDevice(context)) {
            if(menuItem.systemFunction.equalsIgnoreCase("Link")) {
                // When link names an installed package, that app's launch intent is started.
                // CLEAR_TOP together with SINGLE_TOP lets an existing instance of the launched
                // activity receive the intent instead of a new copy being stacked.
                if (Utility.doesPackageExistOnDevice(menuItem.link, context)) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(menuItem.link);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                } else {

                    if (Pattern.matches("^[A-Za-z0-9]+://$", menuItem.link)){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(menuItem.link));
                        context.startActivity(intent);
                    } else {
                        // The raw link goes to BrowserIceActivity under "url" with no scheme
                        // added, unlike the phone branch.
                        Intent intent = new Intent(context, BrowserIceActivity.class);
                        intent.putExtra("url", menuItem.link);

                        // This cast and the others in this class require context to be an
                        // Activity, or a ClassCastException is thrown.
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                    }
                }
            } else if(menuItem.systemFunction.equalsIgnoreCase("Links Menu")) {
                // Loads partner menus in a MenuFragment. The clicked item's id goes in as "menuId"
                // and its linksMenuId as "mainMenuId".
                Bundle menuBundle = new Bundle();
                menuBundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
                menuBundle.putString("systemFunction", menuItem.systemFunction);
                menuBundle.putString("menuId", menuItem.id);
                menuBundle.putString("mainMenuId", menuItem.linksMenuId);
                MenuFragment menuFragment = new MenuFragment();
                menuFragment.setArguments(menuBundle);
                tabletNavigateFragmentMenu(menuFragment, menuItem.title, menuItem.imageXLarge);
            }
            else if(menuItem.systemFunction.equalsIgnoreCase("Video")) {
                // For a null or empty video field, an IceDialog shows a text looked up in
                // IceDescriptions, and its only button just dismisses it.
                if (!Utility.isStringNullOrEmpty(menuItem.video)) {
                    Bundle videoBundle = new Bundle();
                    videoBundle.putString("url", menuItem.video);
                    VideoDialogFragment videoDialogFragment = new VideoDialogFragment();
                    videoDialogFragment.setArguments(videoBundle);
                    showDialog(videoDialogFragment, "VideoDialogFragment");
                } else {
                    IceDialog dialog = new IceDialog(context);
                    dialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                    dialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                    dialog.setGrayButtonClickListener(v -> dialog.dismiss());
                    dialog.show();
                }
            }
            else if(menuItem.systemFunction.equalsIgnoreCase("Information Page")) {
                // The service path depends on the parent. Under any parent other than the three
                // listed, no "url" key is set at all.
                Bundle infoBundle = new Bundle();
                if(parentFunction.equalsIgnoreCase("Local Attractions")) {
                    infoBundle.putString("url", "WSGuestService.asmx/getLASectionInfo");
                }
                else if(parentFunction.equalsIgnoreCase("Recreation")) {
                    infoBundle.putString("url", "WSGuestService.asmx/getRecreationSectionInfo");
                }
                else if(parentFunction.equalsIgnoreCase("Dining")) {
                    infoBundle.putString("url", "WSDiningService.asmx/getRestaurantById");
                    infoBundle.putBoolean("forDining", true);
                }
                // The tablet passes menuItem.name as "name", while the phone branch passes
                // menuItem.title.
                infoBundle.putString("name", menuItem.name);
                infoBundle.putString("sectionId", menuItem.id);
                infoBundle.putString("cardImage", menuItem.imageXLarge);
                infoBundle.putBoolean("overrideAuthentication", menuItem.overrideAuthentication);
                InfoFragment infoFragment = new InfoFragment();
                infoFragment.setArguments(infoBundle);
                // A null image is passed, so this content pane opens without a header image,
                // unlike the menu panes.
                tabletNavigateFragmentContent(infoFragment, menuItem.title, null);
            }
            else if(parentFunction.equalsIgnoreCase("Housekeeping")) {
                    if(menuItem.systemFunction.equalsIgnoreCase("Laundry/Valet")) {
                        // Laundry/Valet and Request Items open StoreIceActivity. They differ only
                        // in the StoreType enum sent as an extra, which works because Java enums
                        // are Serializable.
                        Intent intent = new Intent(context, StoreIceActivity.class);
                        intent.putExtra("title", menuItem.title);
                        intent.putExtra("storeType", StoreType.LAUNDRY_VALET);
                        intent.putExtra("overrideAuthentication", menuItem.overrideAuthentication);
                        context.startActivity(intent);
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("Request Items")) {
                        Intent intent = new Intent(context, StoreIceActivity.class);
                        intent.putExtra("title", menuItem.title);
                        intent.putExtra("storeType", StoreType.REQUEST_ITEM);
                        intent.putExtra("overrideAuthentication", menuItem.overrideAuthentication);
                        context.startActivity(intent);
                    }
                    else {
                        // Any other housekeeping item opens the generic request dialog, with its
                        // systemFunction as the request type.
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
            }
            else if(parentFunction.equalsIgnoreCase("Transportation")) {
                    if(menuItem.systemFunction.equalsIgnoreCase("Flight Information")) {
                        // On the tablet the fragment is built without a title, and the title goes
                        // to the pane instead. The phone branch passes the title to the
                        // constructor.
                        FlightStatsFragment flightStatsFragment = new FlightStatsFragment();
                        tabletNavigateFragmentContent(flightStatsFragment, menuItem.title, menuItem.imageXLarge);
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("Airline Information")) {
                        // Boarding details appear as a submenu only for a PassBoardingInfo with a
                        // non-null, non-empty passBoardingDetail list. A plain GenericMenu, or one
                        // with zero details, falls to the else branch, which asks MenuFragment for
                        // "viewalltransportation".
                        if(menuItem instanceof  PassBoardingInfo
                                && ((PassBoardingInfo) menuItem).passBoardingDetail != null
                                && ((PassBoardingInfo) menuItem).passBoardingDetail.size() > 0) {
                            // The details are copied into an ArrayList and cast raw because
                            // putParcelableArrayList needs an ArrayList. This relies on
                            // GenericMenu being Parcelable, as showPayWall's putParcelable also
                            // requires.
                            List<GenericMenu> subMenu = new ArrayList<GenericMenu>();
                            subMenu.addAll(((PassBoardingInfo) menuItem).passBoardingDetail);
                            Bundle menuBundle = new Bundle();
                            menuBundle.putString("systemFunction", menuItem.systemFunction);
                            menuBundle.putParcelableArrayList("menus", (ArrayList)subMenu);

                            MenuFragment menuFragment = new MenuFragment();
                            menuFragment.setArguments(menuBundle);
                            tabletNavigateFragmentMenu(menuFragment, menuItem.title, menuItem.imageXLarge);
                        }
                        else {
                            Bundle menuBundle = new Bundle();
                            menuBundle.putString("systemFunction", "viewalltransportation");

                            MenuFragment menuFragment = new MenuFragment();
                            menuFragment.setArguments(menuBundle);
                            tabletNavigateFragmentMenu(menuFragment, menuItem.title, menuItem.imageXLarge);
                        }
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("Luxury")) {
                        // Luxury, Railway, Airport Shuttle, Rent A Car and Taxi make the same call
                        // as the final else below, so on the tablet every other transportation
                        // item behaves alike.
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("Railway")) {
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("Airport Shuttle")) {
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("Rent A Car")) {
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("Taxi")) {
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
                    else {
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
            }
            else if(parentFunction.equalsIgnoreCase("Dining")) {
                    // The tablet accepts both "DiningStore" and "diningsectioninfo" for the dining
                    // store. The phone branch accepts only "DiningStore".
                    if(menuItem.systemFunction.equalsIgnoreCase("DiningStore") ||
                            menuItem.systemFunction.equalsIgnoreCase("diningsectioninfo")) {
                        Intent intent = new Intent(context, StoreIceActivity.class);
                        intent.putExtra("title", menuItem.title);
                        intent.putExtra("storeType", StoreType.DINING);
                        intent.putExtra("overrideAuthentication", menuItem.overrideAuthentication);
                        context.startActivity(intent);
                    }
                    else if(menuItem.systemFunction.equalsIgnoreCase("DiningInfo")) {
                        // Builds the same arguments as an Information Page item under a Dining
                        // parent, with "forDining" always true.
                        Bundle infoBundle = new Bundle();
                        infoBundle.putString("url", "WSDiningService.asmx/getRestaurantById");
                        infoBundle.putString("name", menuItem.name);
                        infoBundle.putString("sectionId", menuItem.id);
                        infoBundle.putString("cardImage", menuItem.imageXLarge);
                        infoBundle.putBoolean("forDining", true);
                        infoBundle.putBoolean("overrideAuthentication", menuItem.overrideAuthentication);
                        InfoFragment infoFragment = new InfoFragment();
                        infoFragment.setArguments(infoBundle);
                        tabletNavigateFragmentContent(infoFragment, menuItem.title, null);
                    }
                    else {
                        showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                    }
            }
            else if(menuItem.systemFunction.equalsIgnoreCase("Comment Card")) {
                // Navigate to the comment card
                Bundle commentCardArgs = new Bundle();
                // Reached only when the parent is not Housekeeping, Transportation or Dining. The
                // dialog receives only the card image.
                commentCardArgs.putString("cardImage", menuItem.imageXLarge);
                CommentCardDialogFragment cardDialogFragment = new CommentCardDialogFragment();
                cardDialogFragment.setArguments(commentCardArgs);
                showDialog(cardDialogFragment, "CommentCardDialogFragment");
            }

            else if(menuItem.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
                // Custom items use the same request dialog as the unmatched service items above.
                showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
            }
            else {
                // An unmatched item is only logged, and the user sees no response to the tap.
                IceLogger.d(TAG, menuItem.title + " is not supported in this version.");
            }
        } else {
            // The phone Link handling matches the tablet's except for the last case, which opens
            // an external viewer instead of the in-app browser.
            if(menuItem.systemFunction.equalsIgnoreCase("Link")) {
                if (Utility.doesPackageExistOnDevice(menuItem.link, context)) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(menuItem.link);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                } else {

                    if (Pattern.matches("^[A-Za-z0-9]+://$", menuItem.link)){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(menuItem.link));
                        context.startActivity(intent);
                    } else {
                        String url = menuItem.link;
                        if (!url.startsWith("http://") && !url.startsWith("https://")){
                            url = "http://" + url;
                        }
                        Uri webpage = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(android.R.anim.fade_in,
                                android.R.anim.fade_out);
                    }

                }
            } else if(menuItem.systemFunction.equalsIgnoreCase("Links Menu")) {
                // The phone shows partner menus in a PhoneSubMenuFragment. It also passes the
                // title and sets imageLarge as the header image.
                Bundle infoBundle = new Bundle();
                infoBundle.putString("url", "WSPartners.asmx/getUserPartnerMenus");
                infoBundle.putString("systemFunction", menuItem.systemFunction);
                infoBundle.putString("menuId", menuItem.id);
                infoBundle.putString("title", menuItem.title);
                infoBundle.putString("mainMenuId", menuItem.linksMenuId);
                PhoneSubMenuFragment subMenuFragment = new PhoneSubMenuFragment();
                subMenuFragment.setArguments(infoBundle);
                subMenuFragment.setImage(menuItem.imageLarge);
                phoneNavigateFragment(subMenuFragment);
            }
            else if(menuItem.systemFunction.equalsIgnoreCase("Video")) {
                if (!Utility.isStringNullOrEmpty(menuItem.video)) {
                    Bundle videoBundle = new Bundle();
                    videoBundle.putString("url", menuItem.video);
                    VideoDialogFragment videoDialogFragment = new VideoDialogFragment();
                    videoDialogFragment.setArguments(videoBundle);
                    showDialog(videoDialogFragment, "VideoDialogFragment");
                } else {
                    IceDialog dialog = new IceDialog(context);
                    dialog.setMessage(IceDescriptions.get("video", "noSupportText"));
                    dialog.setGrayButton(IceDescriptions.get("video", "confirmLabel"));
                    dialog.setGrayButtonClickListener(v -> dialog.dismiss());
                    dialog.show();
                }
            }
            else if(menuItem.systemFunction.equalsIgnoreCase("Information Page")) {
                Bundle infoBundle = new Bundle();
                if(parentFunction.equalsIgnoreCase("Local Attractions")) {
                    infoBundle.putString("url", "WSGuestService.asmx/getLASectionInfo");
                }
                else if(parentFunction.equalsIgnoreCase("Recreation")) {
                    infoBundle.putString("url", "WSGuestService.asmx/getRecreationSectionInfo");
                }
                else if(parentFunction.equalsIgnoreCase("Dining")) {
                    infoBundle.putString("url", "WSDiningService.asmx/getRestaurantById");
                    infoBundle.putBoolean("forDining", true);
                }
                // The phone uses title and imageLarge here, where the tablet uses name and
                // imageXLarge.
                infoBundle.putString("name", menuItem.title);
                infoBundle.putString("sectionId", menuItem.id);
                infoBundle.putString("cardImage", menuItem.imageLarge);
                infoBundle.putBoolean("overrideAuthentication", menuItem.overrideAuthentication);
                InfoFragment infoFragment = new InfoFragment();
                infoFragment.setArguments(infoBundle);
                phoneNavigateFragment(infoFragment);
            }
            else if(parentFunction.equalsIgnoreCase("Housekeeping")) {
                if(menuItem.systemFunction.equalsIgnoreCase("Laundry/Valet")) {
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtra("title", menuItem.title);
                    intent.putExtra("storeType", StoreType.LAUNDRY_VALET);
                    intent.putExtra("overrideAuthentication", menuItem.overrideAuthentication);
                    context.startActivity(intent);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("Request Items")) {
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtra("title", menuItem.title);
                    intent.putExtra("storeType", StoreType.REQUEST_ITEM);
                    intent.putExtra("overrideAuthentication", menuItem.overrideAuthentication);
                    context.startActivity(intent);
                }
                else {
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageLarge, menuItem.overrideAuthentication);
                }
            }
            else if(parentFunction.equalsIgnoreCase("Transportation")) {
                if(menuItem.systemFunction.equalsIgnoreCase("Flight Information")) {
                    // The title goes to the constructor because the phone stack, unlike a tablet
                    // pane, is given no title.
                    FlightStatsFragment flightStatsFragment = new FlightStatsFragment(menuItem.title);
                    phoneNavigateFragment(flightStatsFragment);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("Airline Information")) {
                    // The phone always opens a PhoneSubMenuFragment with the getUserLAMenus path.
                    // hasDetails only decides the systemFunction and whether the "menus" list
                    // holds the boarding details or is empty.
                    boolean hasDetails = menuItem instanceof PassBoardingInfo
                            && ((PassBoardingInfo) menuItem).passBoardingDetail != null
                            && ((PassBoardingInfo) menuItem).passBoardingDetail.size() > 0;
                    List<GenericMenu> subMenu = new ArrayList<GenericMenu>();
                    if (hasDetails)
                        subMenu.addAll(((PassBoardingInfo) menuItem).passBoardingDetail);
                    Bundle infoBundle = new Bundle();
                    infoBundle.putString("url", "WSGuestService.asmx/getUserLAMenus");
                    infoBundle.putString("systemFunction", hasDetails ? menuItem.systemFunction : "viewalltransportation");
                    infoBundle.putString("menuId", menuItem.id);
                    infoBundle.putString("title", menuItem.title);
                    // Raw cast for putParcelableArrayList. The list is never null here, only
                    // possibly empty.
                    infoBundle.putParcelableArrayList("menus", (ArrayList)subMenu);
                    PhoneSubMenuFragment subMenuFragment = new PhoneSubMenuFragment();
                    subMenuFragment.setArguments(infoBundle);
                    subMenuFragment.setImage(menuItem.imageLarge);
                    phoneNavigateFragment(subMenuFragment);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("Luxury")) {
                    // The named transportation cases pass imageLarge, but the final else below
                    // passes imageXLarge.
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageLarge, menuItem.overrideAuthentication);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("Railway")) {
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageLarge, menuItem.overrideAuthentication);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("Airport Shuttle")) {
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageLarge, menuItem.overrideAuthentication);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("Rent A Car")) {
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageLarge, menuItem.overrideAuthentication);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("Taxi")) {
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageLarge, menuItem.overrideAuthentication);
                }
                else {
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                }
            }
            else if(parentFunction.equalsIgnoreCase("Dining")) {
                // Only "DiningStore" opens the store on the phone, so a "diningsectioninfo" item
                // falls to showRequest.
                if(menuItem.systemFunction.equalsIgnoreCase("DiningStore")) {
                    Intent intent = new Intent(context, StoreIceActivity.class);
                    intent.putExtra("title", menuItem.title);
                    intent.putExtra("storeType", StoreType.DINING);
                    intent.putExtra("overrideAuthentication", menuItem.overrideAuthentication);
                    context.startActivity(intent);
                }
                else if(menuItem.systemFunction.equalsIgnoreCase("DiningInfo")) {
                    // Same arguments as the phone Information Page under a Dining parent.
                    Bundle infoBundle = new Bundle();
                    infoBundle.putString("url", "WSDiningService.asmx/getRestaurantById");
                    infoBundle.putString("name", menuItem.title);
                    infoBundle.putString("sectionId", menuItem.id);
                    infoBundle.putString("cardImage", menuItem.imageLarge);
                    infoBundle.putBoolean("forDining", true);
                    infoBundle.putBoolean("overrideAuthentication", menuItem.overrideAuthentication);
                    InfoFragment infoFragment = new InfoFragment();
                    infoFragment.setArguments(infoBundle);
                    phoneNavigateFragment(infoFragment);
                }
                else {
                    // This fallback passes imageXLarge, not imageLarge.
                    showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageXLarge, menuItem.overrideAuthentication);
                }
            }
            else if(menuItem.systemFunction.equalsIgnoreCase("Comment Card")) {
                // Navigate to the comment card
                Bundle commentCardArgs = new Bundle();
                // Reached only for parents other than Housekeeping, Transportation and Dining.
                commentCardArgs.putString("cardImage", menuItem.imageLarge);
                CommentCardDialogFragment cardDialogFragment = new CommentCardDialogFragment();
                cardDialogFragment.setArguments(commentCardArgs);
                showDialog(cardDialogFragment, "CommentCardDialogFragment");
            }

            else if(menuItem.systemFunction.equalsIgnoreCase("Custom Miscellaneous")) {
                // Custom items open the generic request dialog with the phone-sized image.
                showRequest(menuItem.systemFunction, menuItem.id, menuItem.imageLarge, menuItem.overrideAuthentication);
            }
            else {
                // As on the tablet, an unmatched item is only logged.
                IceLogger.d(TAG, menuItem.title + " is not supported in this version.");
            }
        }


    }

    /**
     * Shows a menu-type fragment through changeFragmentListener with split ratio 2. It also gives
     * the fragment a listener that forwards the fragment's own changeFragment calls to the same
     * host, so screens opened from inside it keep working. The inner null check reads the field
     * again at the time of each forwarded call.
     */
    private void tabletNavigateFragmentMenu(BaseIceFragment fragment, String title, String url) {

        if (changeFragmentListener != null) {
            fragment.setChangeFragmentListener(((fragment1, title1, url1, splitRatio) -> {
                if (changeFragmentListener != null) {
                    changeFragmentListener.changeFragment(fragment1, title1, url1, splitRatio);
                }
            }));

            changeFragmentListener.changeFragment(fragment, title, url, 2);
        }
    }

    /**
     * Same as tabletNavigateFragmentMenu, except it sends split ratio 3 for content screens.
     */
    private void tabletNavigateFragmentContent(BaseIceFragment fragment, String title, String url) {
        if (changeFragmentListener != null) {
            fragment.setChangeFragmentListener(((fragment1, title1, url1, splitRatio) -> {
                if (changeFragmentListener != null) {
                    changeFragmentListener.changeFragment(fragment1, title1, url1, splitRatio);
                }
            }));

            changeFragmentListener.changeFragment(fragment, title, url, 3);
        }
    }

    /**
     * The type is stored under both "type" and "systemFunction". The dialog receives the same
     * value under either key.
     */
    private void showRequest(String type,
                             String menuId,
                             String cardImage,
                             boolean overrideAuthentication) {
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("systemFunction", type);
        args.putString("menuId", menuId);
        args.putString("cardImage", cardImage);
        args.putBoolean("overrideAuthentication", overrideAuthentication);
        RequestDialogFragment requestDialogFragment = new RequestDialogFragment();
        requestDialogFragment.setArguments(args);
        showDialog(requestDialogFragment, "RequestDialogFragment");
    }

    /**
     * Uses the Activity's framework FragmentManager, so every dialog shown here sits on that
     * manager under the given tag.
     */
    private void showDialog(BaseIceDialogFragment dialog, String tag) {
        dialog.show(((Activity)context).getFragmentManager(), tag);
    }

    /**
     * The child's listener is attached even when phoneFragmentStackListener is null. Pushes from
     * inside the child forward whatever bitmap the child supplies. The direct push below uses the
     * bitmap captured at construction.
     */
    private void phoneNavigateFragment(BaseIceFragment fragment) {
        fragment.setPhoneFragmentStackListener(((fragment1, bitmap) -> {
            if (phoneFragmentStackListener != null) {
                phoneFragmentStackListener.pushFragment(fragment1, bitmap);
            }
        }));

        if (phoneFragmentStackListener != null) {
            phoneFragmentStackListener.pushFragment(fragment, currentVisibleBitmap);
        }
    }

    /**
     * The paywall dialog receives the whole menu as a Parcelable and this object as its menu
     * listener, which exposes determineMenuAction to it. Unlike showDialog, it is shown through a
     * new FragmentTransaction.
     */
    private void showPayWall(GenericMenu genericMenu) {
        Bundle args = new Bundle();
        args.putParcelable("menu", genericMenu);
        PayWallDialogFragment payWallDialogFragment = new PayWallDialogFragment();
        payWallDialogFragment.setArguments(args);
        payWallDialogFragment.setMenuListener(this);
        payWallDialogFragment.show(((Activity) context).getFragmentManager().beginTransaction(), "PayWallDialogFragment");
    }
}
