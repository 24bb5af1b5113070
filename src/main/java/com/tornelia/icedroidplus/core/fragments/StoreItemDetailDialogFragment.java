/*
 * Shows one store item's details (name, description, price, remote image, nutrition) in a dialog
 * and lets the guest set quantity, special instructions, option-set modifiers and, for spa stores,
 * a date, time, therapist gender or reservation name and email, then adds the item to the shared
 * cart or reports an edit. onCreate reads the arguments, onCreateView sizes the window, and
 * loadFragment finds and wires the views before starting a background task that loads option sets
 * and the image and then calls loadDynamicViews. The add button stays disabled until that task
 * finishes; on tap it runs valid(), which records failing field offsets for scrollToRequired. The
 * dialog shares storeItem, selectedDateTime, selectedOption and validateAgainstTomorrow across its
 * listeners, and reads the static store type, store info and cart on StoreIceActivity.
 * setIceDescriptions uses views that loadFragment assigns, so it only works after loadFragment has
 * run.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ActiveLinearLayout;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreItemAvailability;
import com.tornelia.icedroidplus.core.domain.StoreItemUpgrade;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * StoreItemDetailDialogFragment.java
 * This fragment is used to show the store item's detail dialog.
 *
 * @see  BaseIceDialogFragment
 */
public class StoreItemDetailDialogFragment extends BaseIceDialogFragment
{
    /**
     * constants
     */
    public static final String TAG = "StoreItemDetailDialogFragment";
    
    /**
     * member variables
     */
    private String title;
    
    /**
     * Submit button. loadFragment disables it, and the background load enables it when it
     * finishes, so no submit can happen before option sets are in place. Each tap disables it
     * again until validation fails or the availability result has been handled.
     */
    ButtonPlus add;
    /**
     * Called instead of adding to the cart when editMode is true. It may be null, in which case an
     * edit submit just dismisses the dialog.
     */
    OnStoreItemUpdatedListener onStoreItemUpdatedListener;
    
    /**
     * The inflater handed to onCreateView. The gender and upgrade builders and the date and time
     * popups use it. loadDynamicViews declares its own local inflater with the same name, which
     * hides this field inside that method.
     */
    private LayoutInflater inflater;
    /**
     * Written by the background task's doInBackground and read in onPostExecute. When it is null
     * the whole image container is hidden.
     */
    private Bitmap bitmap;
    
    /**
     * Kept as a field so the plus button's listener can enable it again once the quantity moves up
     * from 1.
     */
    private ActiveLinearLayout minusQuantity;
    
    /**
     * Date and time widgets and their error labels. The fields around them are made visible only
     * for spa stores, and calculateFirstAvailableDateTime fills them.
     */
    private TextViewPlus dateHeader;
    private TextViewPlus dateError;
    private TextViewPlus date;
    
    /**
     * Each popup is rebuilt on every tap of its field. It is stored here so the listeners inside
     * the popup can dismiss it.
     */
    private PopupWindow datePickerPw;
    private PopupWindow timePickerPw;
    private PopupWindow optionsPw;
    
    private TextViewPlus timeHeader;
    private TextViewPlus timeError;
    
    TextViewPlus time;
    /**
     * Reservation name and email views are looked up only for integrated spa stores. Every read of
     * them sits behind the same condition, so they stay null for other stores.
     */
    private TextViewPlus reservationNameHeader;
    EditTextPlus reservationName;
    private TextViewPlus reservationNameError;
    private TextViewPlus reservationEmailHeader;
    
    /**
     * Comes from the "edit" argument. When true, storeItem is the instance passed in and is not
     * cloned, and submit calls the listener instead of adding to the cart.
     */
    boolean editMode;
    
    /**
     * The dialog changes this item directly: quantity, instructions, itemDateTime, fetched option
     * sets, upgrade flags, gender and reservation data are all written to it.
     */
    StoreItem storeItem;
    private TextViewPlus quantity;
    
    private LinearLayout nutritionInfo;
    private TextViewPlus fat;
    private TextViewPlus calories;
    private TextViewPlus carbs;
    
    private TextViewPlus quantityHeader;
    
    /**
     * progress and content are swapped. The content is hidden while the initial load or an
     * availability check runs.
     */
    ProgressBar progress;
    View content;
    
    private EditTextPlus specialInstructions;
    private TextViewPlus specialInstructionsHeader;
    
    private TextViewPlus reservationEmailError;
    EditTextPlus reservationEmail;
    
    private TextViewPlus errorLabel;
    
    LinearLayout errorLayout;
    
    private ImageView image;
    
    private RelativeLayout imageContainer;
    
    /**
     * Set by calculateFirstAvailableDateTime, by the date picker, by the time picker's done button
     * and by the availability dialog. Validation and submit read it.
     * calculateFirstAvailableDateTime runs only for spa stores, so for other stores it stays null
     * and submit copies null into itemDateTime.
     */
    DateTime selectedDateTime;
    
    private TextViewPlus price;

    private final SimpleDateFormat dateFormat = IceCalendarManager.getSimpleDateFormat("yyyy-MM-dd");
    /**
     * True when today's window had already closed and the default slot moved to tomorrow. In that
     * case validDateTime checks against the business start instead of now plus lead time.
     */
    private boolean validateAgainstTomorrow = false;
    
    /**
     * Passed unchanged to the cart's addItem.
     */
    boolean isUpSell;
    
    /**
     * Formats selectedDateTime in UTC with a day, month, time, year and zone pattern for the
     * SelectDateTime field of the availability request.
     */
    final DateTimeFormatter format = IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss yyyy z").withZoneUTC();
    
    /**
     * Vertical offsets of the fields that failed the last valid() call. valid() clears it each
     * time, and scrollToRequired scrolls to the smallest one.
     */
    private ArrayList<Integer> scrollablePositions = new ArrayList<>();
    /**
     * Spa gender code: "M", "F" or "N". addGenderField seeds it from the item and the gender
     * picker updates it. It is written back to the item only on a non-integrated submit and is
     * sent as Therapist in an integrated request, with "N" used when it is null.
     */
    String selectedOption;
    
    /**************************************************
     *           BaseIceDialogFragment Methods        *
     **************************************************/

    /*
     * (non-Javadoc)
     * @see com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment#setIceDescriptions()
     */
    @Override
    protected void setIceDescriptions()
    {
        // Every view touched here is assigned in loadFragment, so this must run after it or these
        // calls hit null fields.
        add.setText(IceDescriptions.get("stores", "addItemLabel"));
        quantityHeader.setText(IceDescriptions.get("stores", "quantityLabel"));
        specialInstructionsHeader.setText(IceDescriptions.get("stores", "specialInstructionsLabel"));
        
        if (storeItem.nutritional)
        {
            // Each nutrition line is built as HTML with a bold label, a dash and the raw value,
            // for example a bold calories label followed by " - 250".
            calories.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "caloriesLabel") + "</b> - " + storeItem.calories));
            fat.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "fatLabel") + "</b> - " + storeItem.fat));
            carbs.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "carbsLabel") + "</b> - " + storeItem.carbs));
        }
        else
        {
            nutritionInfo.setVisibility(View.GONE);
        }
        dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
        timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));

        // Reservation headers exist only for integrated spa stores, matching the condition under
        // which loadFragment looks them up.
        if(StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && StoreIceActivity.STORE_INFO.integrated)
        {
            reservationNameHeader.setText(IceDescriptions.get("stores", "reservationNameHeaderLabel"));
            reservationEmailHeader.setText(IceDescriptions.get("stores", "reservationEmailHeaderLabel"));
        }
        errorLabel.setText(IceDescriptions.get("request", "errorText"));
    }
    
    /*
     * (non-Javadoc)
     * @see com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment#onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stored for later use by the gender and upgrade builders and the picker popups, which run
        // long after this call.
        this.inflater = inflater;

        // The code below uses the view field as the root after this base call, so the base call
        // has to leave it non-null.
        super.onCreateView(inflater, R.layout.store_item_detail_dialog_fragment_layout);
        
        WindowManager.LayoutParams p = getDialog().getWindow().getAttributes();
        // On tablets the dialog size comes from integer dp resources converted to pixels, for
        // example 600 dp at density 2.0 gives 1200 px. On phones it takes the full screen size,
        // and COMPLEX_UNIT_PX returns the pixel count unchanged.
        if (Utility.isTabletDevice(getActivity()))
        {
            int fragmentWidth = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int fragmentHeight = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            
            p.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fragmentWidth, getActivity().getResources().getDisplayMetrics());
            p.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fragmentHeight, getActivity().getResources().getDisplayMetrics());
            p.dimAmount = 0.8f;
        }
        else
        {
            int fragmentWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
            int fragmentHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
            
            p.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, fragmentWidth, getActivity().getResources().getDisplayMetrics());
            p.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, fragmentHeight, getActivity().getResources().getDisplayMetrics());
            p.dimAmount = 0.8f;
        }
        getDialog().getWindow().setAttributes(p);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Taps outside the dialog do not close it. It closes through the tablet close button, a
        // successful submit or the base dialog's own handling.
        getDialog().setCanceledOnTouchOutside(false);
        
        // The root view gets the same layout params as the window, so its size matches the dialog.
        view.setLayoutParams(p);
        
        return view;
    }
    
    /**
     * Generate view content 
     */
    @SuppressWarnings("rawtypes")
    @Override
    protected void loadFragment()
    {
        // Views are found and wired in order here. date and time are assigned before
        // calculateFirstAvailableDateTime writes to them in the spa block further down, so that
        // block must stay after them.
        view.findViewById(R.id.storeitemdetaildialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        view.findViewById(R.id.storeitemdetaildialog_imagegradient).setBackground(mTheme.blackTransGradient(context));

        image = (ImageView) view.findViewById(R.id.storeitemdetaildialog_image);
        imageContainer = (RelativeLayout) view.findViewById(R.id.storeitemdetaildialog_imagecontainer);

        errorLayout = (LinearLayout) view.findViewById(R.id.storeitemdetaildialog_error);
        errorLabel = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_errorlabel);

        add = (ButtonPlus) view.findViewById(R.id.storeitemdetaildialog_add);
        add.setBackground(mTheme.rectRoundCornerActiveColor(context));
        add.setEnabled(false);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled first so a second tap cannot start another validation or availability
                // request. Both failure paths below turn it back on.
                add.setEnabled(false);
                if (valid())
                {
                    // The quantity shown is parsed back to an int and copied onto the item
                    // together with the instructions and chosen time before either submit path
                    // runs.
                    storeItem.quantity = Integer.parseInt(quantity.getText().toString());
                    storeItem.setUserInstructions(specialInstructions.getText().toString());
                    storeItem.itemDateTime = selectedDateTime;
                    // Integrated spa items are checked with the server for availability before
                    // anything is added to the cart. Every other store type submits locally at
                    // once.
                    if(StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && StoreIceActivity.STORE_INFO.integrated)
                    {
                        new AsyncTask<Object, Object, StoreItemAvailability>()
                        {
                            @Override
                            protected void onPreExecute()
                            {
                                content.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);
                            }
                            
                            @Override
                            protected StoreItemAvailability doInBackground(Object[] params)
                            {
                                // The request carries the charge code, guest id, the UTC-formatted
                                // time, the gender code (default "N"), and the reservation name
                                // and email, which have already passed validation.
                                JSONBuilder jsonBuilder = new JSONBuilder();
                                jsonBuilder.addField("ChargeCode", storeItem.chargeCode);
                                jsonBuilder.addField("guestId",GuestUserInfo.getInstance().guestUserId);
                                jsonBuilder.addField("SelectDateTime", format.print(selectedDateTime));
                                jsonBuilder.addField("Therapist",selectedOption != null ? selectedOption : "N");
                                jsonBuilder.addField("GuestName", reservationName.getText().toString());
                                jsonBuilder.addField("Email", reservationEmail.getText().toString());

                                // The response is parsed only on success. Any other outcome
                                // returns null, and onPostExecute treats null as a failed request.
                                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSpaService.asmx/CheckActivityAvailabilityInfo",jsonBuilder.toString());

                                if(response.success())
                                {
                                    return StoreItemAvailability.parseJson(response.mResponse);
                                }
                                return null;
                            }
                            
                            @Override
                            protected void onPostExecute(StoreItemAvailability storeItemAvailability)
                            {
                                // On a failed request the add button is hidden and the error
                                // layout shown. The content stays hidden, and the delayed restore
                                // below does not run on this branch.
                                if(storeItemAvailability == null)
                                {
                                    progress.setVisibility(View.GONE);
                                    add.setVisibility(View.INVISIBLE);
                                    errorLayout.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    // A non-empty reservation id means the slot was booked. In
                                    // edit mode the listener is notified. Otherwise the name and
                                    // email are stored joined by a newline, the reservation id is
                                    // copied, and the item goes into the cart. Either way a prompt
                                    // dialog opens and this dialog closes.
                                    if(!Utility.isStringNullOrEmpty(storeItemAvailability.reservationId))
                                    {
                                        if (editMode)
                                        {
                                            if (onStoreItemUpdatedListener != null)
                                            {
                                                onStoreItemUpdatedListener.onItemUpdated();
                                            }
                                        }
                                        else
                                        {
                                            storeItem.extraReservationInfo = reservationName.getText().toString();
                                            storeItem.extraReservationInfo += "\n";
                                            storeItem.extraReservationInfo += reservationEmail.getText().toString();
                                            storeItem.reservationId = storeItemAvailability.reservationId;
                                            StoreIceActivity.CART.addItem(storeItem, isUpSell);
                                        }

                                        StorePromptDialogFragment storePromptDialogFragment = new StorePromptDialogFragment();
                                        storePromptDialogFragment.show(((Activity) context).getFragmentManager(),
                                                storePromptDialogFragment.getTag());
                                        dismiss();
                                    }
                                    else
                                    {
                                        // An empty reservation id means the time was not
                                        // available. The availability dialog gets the item and the
                                        // server result. A time picked there replaces the time
                                        // text and selectedDateTime, so the next add tap submits
                                        // the new time. The getActivity check skips this when the
                                        // fragment is no longer attached.
                                        if(getActivity() != null)
                                        {
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("storeItem", storeItem);
                                            bundle.putParcelable("availability", storeItemAvailability);
                                            StoreItemAvailabilityDialogFragment storeItemAvailabilityDialogFragment = new
                                                    StoreItemAvailabilityDialogFragment();
                                            storeItemAvailabilityDialogFragment.setArguments(bundle);
                                            storeItemAvailabilityDialogFragment.setOnAvailableTimeSelectedListener(new
                                                                                                                           StoreItemAvailabilityDialogFragment.
                                                OnAvailableTimeSelectedListener()
                                            {
                                                @Override
                                                public void onAvailableTimeSelected(DateTime dateTime)
                                                {
                                                    time.setText(IceCalendarManager.printTimeWithLocale(context,dateTime));
                                                    selectedDateTime = dateTime;
                                                }
                                            });
                                            storeItemAvailabilityDialogFragment.show(getActivity().getFragmentManager(),"StoreItemAvailabilityDialogFragment");
                                        }
                                    }
                                    // Runs 500 ms later on both non-null branches, after a
                                    // successful booking as well. It brings back the content and
                                    // enables the button again.
                                    view.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progress.setVisibility(View.GONE);
                                            content.setVisibility(View.VISIBLE);
                                            add.setEnabled(true);
                                        }
                                    }, 500);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                    {
                        // Non-integrated path: spa stores copy the gender code onto the item, then
                        // the item is either reported as edited or added to the cart, and the
                        // dialog closes.
                        if(StoreIceActivity.STORE_TYPE.equals(StoreType.SPA))
                            storeItem.selectedSpaGender = selectedOption;

                        if (editMode)
                        {
                            if (onStoreItemUpdatedListener != null)
                            {
                                onStoreItemUpdatedListener.onItemUpdated();
                            }
                        }
                        else
                        {
                            StoreIceActivity.CART.addItem(storeItem, isUpSell);

                            // The prompt appears only when the cart holds exactly one item after
                            // this add, which happens when this spa item is the first one added.
                            if(StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && StoreIceActivity.CART.getItemCount() == 1)
                            {
                                StorePromptDialogFragment storePromptDialogFragment = new StorePromptDialogFragment();
                                storePromptDialogFragment.show(((Activity) context).getFragmentManager(), storePromptDialogFragment.getTag());
                            }
                        }
                        dismiss();
                    }
                }
                else
                {
                    // Validation failed. Scroll to the topmost error that valid() recorded and let
                    // the guest try again.
                    scrollToRequired();
                    add.setEnabled(true);
                }
            }
        });

        // load item name
        TextViewPlus name = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_name);
        name.setText(storeItem.name);

        // load item description
        TextViewPlus description = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_description);
        description.setText(storeItem.description);
        // A null or empty description hides the field. Otherwise the trimmed text replaces the
        // untrimmed text set just above.
        if (storeItem.description != null && !storeItem.description.isEmpty())
        {
            description.setText(storeItem.description.trim());
            description.setVisibility(View.VISIBLE);
        }
        else
        {
            description.setVisibility(View.GONE);
        }

        // load item price
        price = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_price);
        // A price above zero is shown as currency. Zero (or below) shows the complimentary label,
        // so an item priced 0.00 reads as complimentary.
        if (storeItem.price.value.compareTo(new BigDecimal(0)) > 0)
            price.setText(storeItem.price.toCurrencyString());
        else
            price.setText(IceDescriptions.get("currency", "complimentaryItemLabel"));

        content = view.findViewById(R.id.storeitemdetaildialog_content);
        progress = (ProgressBar) view.findViewById(R.id.storeitemdetaildialog_progress);

        // quantity header
        quantityHeader = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_quantityheader);

        // load item quantity
        quantity = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_quantity);
        quantity.setBackground(mTheme.rectGradientForm(context));
        // Starts from the item's stored quantity, which is the earlier value when editing.
        quantity.setText(IceNumberManager.formatNumber(storeItem.quantity));

        // special instructions
        specialInstructionsHeader = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_specialinstructionsheader);

        specialInstructions = (EditTextPlus) view.findViewById(R.id.storeitemdetaildialog_specialinstructions);
        specialInstructions.setBackground(mTheme.rectRoundCornerGradientForm(context));
        specialInstructions.setText(storeItem.getUserInstructions());
        // Reports the starting instructions once before any typing. The watcher below reports
        // every later change.
        ActivityAccess.getInstance().onNotesChanged(storeItem, storeItem.getUserInstructions());
        specialInstructions.addTextChangedListener(new SimpleTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                super.afterTextChanged(s);
                ActivityAccess.getInstance().onNotesChanged(storeItem, s);
                // On every text change the timeout manager's dim level is set to 2 and both of its
                // timers are started again. The context is cast to Activity to reach its window.
                IceTimeoutManager.getInstance().setDimLevel(context, ((Activity) context).getWindow(), 2);
                IceTimeoutManager.getInstance().startTimer(context);
                IceTimeoutManager.getInstance().startWindowTimer(context, ((Activity) context).getWindow());
            }
        });

        ActiveLinearLayout plusQuantity = (ActiveLinearLayout) view.findViewById(R.id.storeitemdetaildialog_plusquantity);
        plusQuantity.setBackground(mTheme.buttonBgRightPressedFormSelector(context));
        plusQuantity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No upper limit. Going from 1 to 2 turns the minus button back on, because the
                // minus listener disables it at 1.
                int currentQuantity = Integer.parseInt(quantity.getText().toString());

                if (currentQuantity == 1)
                {
                    minusQuantity.setAlpha(1.0f);
                    minusQuantity.setEnabled(true);
                }
                quantity.setText(IceNumberManager.formatNumber((currentQuantity + 1)));
            }
        });

        minusQuantity = (ActiveLinearLayout) view.findViewById(R.id.storeitemdetaildialog_minusquantity);
        minusQuantity.setBackground(mTheme.buttonBgLeftPressedFormSelector(context));
        // Minus starts enabled and opaque only when the quantity is above 1. Its listener disables
        // it on the 2-to-1 step, so the buttons never take the quantity below 1. For example 3
        // goes to 2 with minus still enabled, and 2 goes to 1 with minus disabled.
        minusQuantity.setAlpha(storeItem.quantity > 1 ? 1.0f : 0.5f);
        minusQuantity.setEnabled(storeItem.quantity > 1);
        minusQuantity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int currentQuantity = Integer.parseInt(quantity.getText().toString());

                if (currentQuantity == 2)
                {
                    minusQuantity.setAlpha(0.5f);
                    minusQuantity.setEnabled(false);
                }
                quantity.setText(IceNumberManager.formatNumber((currentQuantity - 1)));
            }
        });

        // For entries that are not items (isItem false) the quantity controls are dimmed to 25%
        // and disabled, so the quantity stays at its starting value. addGenderField offers gender
        // only for these entries.
        if (!storeItem.isItem)
        {
            quantity.setAlpha(0.25f);
            plusQuantity.setAlpha(0.25f);
            plusQuantity.setEnabled(false);
            minusQuantity.setAlpha(0.25f);
            minusQuantity.setEnabled(false);
        }
        nutritionInfo = (LinearLayout) view.findViewById(R.id.storeitemdetaildialog_nutritioninfo);
        // load item calories
        calories = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_calories);

        // load item fat
        fat = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_fat);

        // load item carbs
        carbs = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_carbs);

        LinearLayout dateTimeFields = (LinearLayout) view.findViewById(R.id.storeitemdetaildialog_datetimefields);

        // date header
        view.findViewById(R.id.storeitemdetaildialog_datebg).setBackground(mTheme.fieldBgSelector(context));
        dateHeader = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_dateheader);

        //Date Error
        dateError = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_dateerror);

        date = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_date);
        date.setHintTextColor(mTheme.textHintSelector(context));
        // The date text and the calendar icon share one listener, so a tap on either opens the
        // same popup.
        date.setOnClickListener(dateFieldClickListener);
        ImageView calendarPicker = (ImageView) view.findViewById(R.id.storeitemdetaildialog_imgDatePicker);
        calendarPicker.setOnClickListener(dateFieldClickListener);

        // time header
        view.findViewById(R.id.storeitemdetaildialog_timebg).setBackground(mTheme.fieldBgSelector(context));
        timeHeader = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_timeheader);

        //Time Error
        timeError = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_timeerror);

        time = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_time);
        time.setHintTextColor(mTheme.textHintSelector(context));
        time.setOnClickListener(timeClickFieldListener);
        ImageView timePicker = (ImageView) view.findViewById(R.id.imgTimePicker);
        timePicker.setOnClickListener(timeClickFieldListener);

        // Tablets get a close button. Phones get a title and instead hand the scroll view and
        // image to the base class fields. This code assigns iceScrollView only on phones, and
        // getRelativeTop and scrollToRequired do nothing while it is null.
        if (Utility.isTabletDevice(getActivity()))
        {
            ImageButton close = (ImageButton) view.findViewById(R.id.storeitemdetaildialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            close.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }
        else
        {
            view.findViewById(R.id.storeitemdetaildialog_addcontainer).setBackground(mTheme.colorHeaderBgGradient(context));

            TextViewPlus title = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_title);
            title.setText(this.title);

            this.iceScrollView = (IceScrollView) view.findViewById(R.id.storeitemdetaildialog_scrollview);
            this.baseImage = image;
        }
        // Spa stores show the date and time fields and get a default slot at once. Integrated spa
        // stores also show the reservation name and email fields.
        if(StoreIceActivity.STORE_TYPE.equals(StoreType.SPA))
        {
            dateTimeFields.setVisibility(View.VISIBLE);
            calculateFirstAvailableDateTime();

            if(StoreIceActivity.STORE_INFO.integrated)
            {
                view.findViewById(R.id.storeitemdetaildialog_reservationfields).setVisibility(View.VISIBLE);
                view.findViewById(R.id.storeitemdetaildialog_reservationbg).setBackground(mTheme.fieldBgSelector(context));
                view.findViewById(R.id.storeitemdetaildialog_reservationemailbg).setBackground(mTheme.fieldBgSelector(context));

                reservationNameHeader = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_reservationnameheader);

                reservationName = (EditTextPlus) view.findViewById(R.id.storeitemdetaildialog_reservationname);
                reservationName.setHintTextColor(mTheme.textHintSelector(context));
                reservationNameError = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_reservationnameerror);

                reservationEmailHeader = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_reservationemailheader);
                reservationEmail = (EditTextPlus) view.findViewById(R.id.storeitemdetaildialog_reservationemail);
                reservationEmail.setHintTextColor(mTheme.textHintSelector(context));
                reservationEmailError = (TextViewPlus) view.findViewById(R.id.storeitemdetaildialog_reservationemailerror);
            }
        }

        // fetch option sets and remote image

        new AsyncTask()
        {
            
            @Override
            protected Object doInBackground(Object[] params)
            {
                // Option sets are fetched only when the item has none yet, for example after an
                // earlier load. The four store types send the same request and differ only in the
                // key that carries the item id. A non-success response leaves optionSets as it
                // was.
                if (storeItem.optionSets == null || storeItem.optionSets.size() == 0)
                {
                    // first load in the option sets if not provided
                    switch (StoreIceActivity.STORE_TYPE)
                    {
                    case CUSTOM:
                        JSONBuilder builderCustom = new JSONBuilder();
                        builderCustom.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builderCustom.addField("StoreItemId", storeItem.id);

                        ServiceResponse responseCustom = Utility.post(
                                GlobalSettings.getInstance().icsUrl + StoreIceActivity.STORE_TYPE.getStoreOptionSetsUrl(),
                                builderCustom.toString());

                        // parse service response
                        if (responseCustom.success())
                        {
                            storeItem.optionSets = OptionSet.parseJsonList(responseCustom.mResponse, StoreIceActivity.STORE_TYPE);
                        }
                        break;
                    case SPA:
                        JSONBuilder builderSpa = new JSONBuilder();
                        builderSpa.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builderSpa.addField("SpaItemId", storeItem.id);

                        ServiceResponse responseSpa = Utility.post(
                                GlobalSettings.getInstance().icsUrl + StoreIceActivity.STORE_TYPE.getStoreOptionSetsUrl(),
                                builderSpa.toString());

                        // parse service response
                        if (responseSpa.success())
                        {
                            storeItem.optionSets = OptionSet.parseJsonList(responseSpa.mResponse, StoreIceActivity.STORE_TYPE);
                        }
                        break;
                        
                    case DINING:
                        JSONBuilder builderD = new JSONBuilder();
                        builderD.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builderD.addField("DiningItemId", storeItem.id);

                        ServiceResponse responseD = Utility.post(
                                GlobalSettings.getInstance().icsUrl + StoreIceActivity.STORE_TYPE.getStoreOptionSetsUrl(),
                                builderD.toString());

                        // parse service response
                        if (responseD.success())
                        {
                            storeItem.optionSets = OptionSet.parseJsonList(responseD.mResponse, StoreIceActivity.STORE_TYPE);
                        }
                        break;
                    case LAUNDRY_VALET:
                        JSONBuilder builderLv = new JSONBuilder();
                        builderLv.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builderLv.addField("LaundryItemId", storeItem.id);

                        ServiceResponse responseLv = Utility.post(
                                GlobalSettings.getInstance().icsUrl + StoreIceActivity.STORE_TYPE.getStoreOptionSetsUrl(),
                                builderLv.toString());

                        // parse service response
                        if (responseLv.success())
                        {
                            storeItem.optionSets = OptionSet.parseJsonList(responseLv.mResponse, StoreIceActivity.STORE_TYPE);
                        }
                        break;
                    default:
                        break;

                    }
                }
                
                //fetch image
                bitmap = IceImageManager.getInstance().getRemoteImage(context, storeItem.imageXLarge);
                return null;
            }
            
            @Override
            protected void onPostExecute(Object result)
            {
                // Runs on the UI thread. A missing bitmap hides the image container. The dynamic
                // fields are built before the content is shown and the add button enabled, so
                // valid() can find every option layout by its id.
                if (bitmap != null)
                {
                    image.setImageBitmap(bitmap);
                }
                else
                {
                    imageContainer.setVisibility(View.GONE);
                }
                
                loadDynamicViews();               
                
                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                add.setEnabled(true);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Default slot: now plus lead time, pushed forward to the next multiple of 5 minutes. For
     * example 10:02 plus 30 gives 10:32, then first 30, next 35, delta 3, so 10:35. An exact
     * multiple still moves ahead, so 10:30 becomes 10:35, and 10:57 becomes 11:00 because
     * plusMinutes carries into the hour.
     */
    private void calculateFirstAvailableDateTime()
    {
        DateTime now = IceCalendarManager.getTrimmedInstance();
        now = now.plusMinutes(storeItem.leadTime);
        int currentMinute = now.getMinuteOfHour();
        int first = (currentMinute / 5) * 5;
        int next = first + 5;
        int delta = next - currentMinute;
        now = now.plusMinutes(delta);

        // startTime and endTime are strings parsed with the "h:mm a" pattern, such as "9:00 AM".
        // Only their hour and minute are copied onto today's trimmed instance.
        DateTime business_start = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.startTime);
        DateTime start = IceCalendarManager.getTrimmedInstance();
        start = start.withHourOfDay(business_start.getHourOfDay());
        start = start.withMinuteOfHour(business_start.getMinuteOfHour());
        
        DateTime business_end = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.endTime);
        DateTime end = IceCalendarManager.getTrimmedInstance();
        end = end.withHourOfDay(business_end.getHourOfDay());
        end = end.withMinuteOfHour(business_end.getMinuteOfHour());
        
        DateTime defaultTime;
        // The default is the later of the business start and the rounded time. If it is not past
        // today's end it is used today. Otherwise the slot becomes tomorrow at the business start
        // and validateAgainstTomorrow is set. For example, start 9:00, end 17:00 and rounded 17:05
        // give tomorrow at 9:00.
        if (start.isBefore(now))
            defaultTime = now;
        else
            defaultTime = start;
        
        if (defaultTime.getMillis() <= end.getMillis())
        {
            date.setText(IceCalendarManager.printDateWithLocale(defaultTime));
            time.setText(IceCalendarManager.printTimeWithLocale(context,defaultTime));
            selectedDateTime = defaultTime;
            // Each default slot is reported to ActivityAccess in the same way as a slot the guest
            // picks.
            ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
            validateAgainstTomorrow = false;
        }
        else
        {
            selectedDateTime = start.plusDays(1);
            ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
            validateAgainstTomorrow = true;
            date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
            time.setText(IceCalendarManager.printTimeWithLocale(context,selectedDateTime));
        }
    }

    /**
     * Lays out one field per option set, then a gender field and an upgrade field when they apply.
     * Phone rows stack vertically and tablet rows are horizontal. On tablets an invisible blank
     * field often fills a row that would hold only one field, so single fields keep half width.
     */
    private void loadDynamicViews()
    {
        // build the option set, gender and upgrade fields
        if (getActivity() != null)
        {
            boolean isPhone = !Utility.isTabletDevice(getActivity());
            boolean isTablet = Utility.isTabletDevice(getActivity());
        
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            
            LinearLayout fields = (LinearLayout) view.findViewById(R.id.storeitemdetaildialog_fields);
            LinearLayout fieldsFirstRow = (LinearLayout) fields.findViewById(R.id.storeitemdetaildialog_fieldsfirstrow);

            LinearLayout.LayoutParams params;

            // A 10 dp margin on every side of each field, converted to pixels for this screen.
            int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            if (Utility.isTabletDevice(getActivity()))
            {
                // On tablets, width 0 with weight 1 splits a row evenly among its children. On
                // phones each field fills the width.
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            }
            else
            {
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            params.setMargins(spacing, spacing, spacing, spacing);

            if (storeItem.optionSets.size() > 0)
            {
                final OptionSet firstOption = storeItem.optionSets.get(0);

                View optionLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                // The id comes from the option set's id hash, which lets valid() find this layout
                // again with findViewById to show its error.
                optionLayout.setId(firstOption.getIdHash());
                TextViewPlus header = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_header);
                header.setText(firstOption.name);

                final TextViewPlus field = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_field);
                field.setBackground(mTheme.rectRoundCornerGradientForm(context));
                field.setText(generateOptionSetString(0));
                field.setOnClickListener(getOptionSetClickListener(0, optionLayout));


                fieldsFirstRow.addView(optionLayout, params);
                
                // The first set already sits in the first row. The rest go two per row: i takes
                // the values 1, 3, 5 and so on. With 4 sets the rows are [1,2] and [3], and the
                // lone set 3 gets gender or upgrade beside it. With 3 sets the row is [1,2],
                // followed by a separate gender and upgrade row.
                for (int i = 1; i < storeItem.optionSets.size(); i += 2)
                {
                    final LinearLayout row = new LinearLayout(getActivity());
                    row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                    int orientation = isPhone ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
                    row.setOrientation(orientation);                  
                    
                    // adjust layout for new row
                    fields.addView(row, fields.getChildCount() - 1);
                    
                    // add first option
                    OptionSet option1 = storeItem.optionSets.get(i);

                    View optionLayout1 = inflater.inflate(R.layout.store_option_set_field_layout, null);
                    optionLayout1.setId(option1.getIdHash());
                    TextViewPlus header1 = (TextViewPlus) optionLayout1.findViewById(R.id.storeoptionsetfield_header);
                    header1.setText(option1.name);

                    final TextViewPlus field1 = (TextViewPlus) optionLayout1.findViewById(R.id.storeoptionsetfield_field);
                    field1.setBackground(mTheme.rectRoundCornerGradientForm(context));
                    field1.setText(generateOptionSetString(i));
                    field1.setOnClickListener(getOptionSetClickListener(i, optionLayout1));

                    row.addView(optionLayout1, params);
                    
                    // add second option if it exists
                    if (i + 1 < storeItem.optionSets.size())
                    {
                        OptionSet option2 = storeItem.optionSets.get(i + 1);
                        
                        View optionLayout2 = inflater.inflate(R.layout.store_option_set_field_layout, null);
                        optionLayout2.setId(option2.getIdHash());
                        TextViewPlus header2 = (TextViewPlus) optionLayout2.findViewById(R.id.storeoptionsetfield_header);
                        header2.setText(option2.name);

                        final TextViewPlus field2 = (TextViewPlus) optionLayout2.findViewById(R.id.storeoptionsetfield_field);
                        field2.setBackground(mTheme.rectRoundCornerGradientForm(context));
                        field2.setText(generateOptionSetString(i + 1));
                        field2.setOnClickListener(getOptionSetClickListener(i + 1, optionLayout2));

                        row.addView(optionLayout2, params);
                        
                        // True only for the pair that ends the list. Gender and upgrade then go
                        // onto a fresh row, which is added only if at least one of them was built.
                        if (i + 2 == storeItem.optionSets.size())
                        {
                            // last option so add gender and upgrade on new row if available

                            IceLogger.d(TAG, "add gender and upgrade on new row");

                            LinearLayout newRow = new LinearLayout(getActivity());
                            newRow.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            newRow.setOrientation(orientation);
                        
                            boolean addedGender = addGenderField(newRow, params);
                            boolean addedUpgrade = addUpgradeField(newRow, params);

                            if (addedGender || addedUpgrade)
                            {
                                fields.addView(newRow, fields.getChildCount() - 1);
                        
                                if (isTablet)
                                {
                                    // On tablets a row that got only one of gender or upgrade
                                    // receives a blank placeholder so the single field keeps half
                                    // width.
                                    if (!addedGender || !addedUpgrade)
                                    {
                                        // only added one, need to fill in with an empty field
                                        IceLogger.d(TAG, "only added one, filling with dummy");

                                        View blankLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                                        blankLayout.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                                        blankLayout.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                                        blankLayout.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));

                                        newRow.addView(blankLayout, params);
                                    }
                                }
                            }  
                        }
                    }
                    else
                    {
                        // only one option left so available for gender and upgrade
                        IceLogger.d(TAG, "options need filling, filling with gender");

                        // The last row holds one option set. Gender is tried in its empty slot
                        // first, then upgrade either moves to a new row or fills the slot.
                        boolean addedGender = addGenderField(row, params);

                        if (addedGender)
                        {
                            IceLogger.d(TAG, "gender added, add upgrade on new row");

                            LinearLayout newRow = new LinearLayout(getActivity());
                            newRow.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            newRow.setOrientation(orientation);

                            boolean addedUpgrade = addUpgradeField(newRow, params);

                            if (addedUpgrade)
                            {
                                IceLogger.d(TAG, "couldn't add upgrade, adding dummy");

                                fields.addView(newRow, fields.getChildCount() - 1);

                                if (isTablet)
                                {
                                    View blankLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                                    blankLayout.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                                    blankLayout.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                                    blankLayout.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));

                                    newRow.addView(blankLayout, params);
                                }
                            }                        
                        }
                        else
                        {
                            IceLogger.d(TAG, "couldn't add gender, filling with upgrade");

                            // The result of the upgrade attempt is stored in addedGender. Here it
                            // tells whether the row's second slot was filled, and a tablet row
                            // that is still one field short gets a blank.
                            addedGender = addUpgradeField(row, params);

                            if (isTablet)
                            {
                                if (!addedGender)
                                {
                                    IceLogger.d(TAG, "couldn't add upgrade, fill with dummy");

                                    View blankLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                                    blankLayout.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                                    blankLayout.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                                    blankLayout.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));

                                    row.addView(blankLayout, params);
                                }
                            }
                        }
                    }
                }

                // With exactly one set the pairing loop never runs, so gender and upgrade are
                // placed on their own new row after the first row.
                if (storeItem.optionSets.size() == 1)
                {
                    LinearLayout row = new LinearLayout(getActivity());
                    row.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.setOrientation(isPhone ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

                    IceLogger.d(TAG, "one option added, filling with gender on new row");


                    boolean fillBlank = addGenderField(row, params);

                    if (fillBlank)
                    {
                        fields.addView(row, fields.getChildCount() - 1);

                        IceLogger.d(TAG, "gender added, filling row with upgrade");

                        boolean addedUpgrade = addUpgradeField(row, params);

                        if (isTablet)
                        {
                            if (!addedUpgrade)
                            {
                                IceLogger.d(TAG, "couldn't add upgrade, adding dummy");

                                View blankLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                                blankLayout.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                                blankLayout.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                                blankLayout.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));

                                row.addView(blankLayout, params);
                            }
                        }
                    }
                    else
                    {
                        IceLogger.d(TAG, "one option added, filling with upgrade on new row");

                        fillBlank = addUpgradeField(row, params);

                        if (fillBlank)
                        {
                            fields.addView(row, fields.getChildCount() - 1);
                            if (isTablet)
                            {
                                IceLogger.d(TAG, "adding dummy");

                                View blankLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                                blankLayout.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                                blankLayout.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                                blankLayout.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));

                                row.addView(blankLayout, params);
                            }
                        }
                    }
                }
            }
            else
            {
                // no option sets, let's try to fill in gender and/or upgrade

                IceLogger.d(TAG, "no options added, filling with gender");

                // With no option sets, gender takes the first row directly. Upgrade then goes on a
                // new row, or takes the first row when no gender field applies.
                boolean addedGender = addGenderField(fieldsFirstRow, params);

                if (addedGender)
                {
                    final LinearLayout row = new LinearLayout(getActivity());
                    row.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    int orientation = isPhone ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
                    row.setOrientation(orientation);

                    IceLogger.d(TAG, "gender added, adding upgrade on new row");

                    boolean addedUpgrade = addUpgradeField(row, params);

                    if (addedUpgrade)
                    {
                        fields.addView(row, fields.getChildCount() - 1);

                        if (isTablet)
                        {
                            IceLogger.d(TAG, "couldn't add upgrade, adding dummy");

                            View blankLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                            blankLayout.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                            blankLayout.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                            blankLayout.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));

                            row.addView(blankLayout, params);
                        }
                    }
                }
                else
                {
                    IceLogger.d(TAG, "couldn't add gender, filling with upgrade");

                    boolean addedUpgrade = addUpgradeField(fieldsFirstRow, params);

                    if (addedUpgrade)
                    {
                        // The first row is detached from fields if it is already there and
                        // inserted again just before the last child. getChildCount is read after
                        // the removal, so it lands second to last.
                        if (fieldsFirstRow.getParent() != null)
                        {
                            if (fieldsFirstRow.getParent().equals(fields))
                            {
                                fields.removeView(fieldsFirstRow);
                            }
                        }
                        fields.addView(fieldsFirstRow, fields.getChildCount() - 1);
                    }
                    else if (isTablet)
                    {
                        IceLogger.d(TAG, "couldn't add upgrade, filling with dummy");

                        View blankLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                        blankLayout.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
                        blankLayout.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
                        blankLayout.findViewById(R.id.storeoptionsetfield_field).setBackground(mTheme.rectRoundCornerGradientForm(context));

                        fieldsFirstRow.addView(blankLayout, params);
                    }
                }
            }
        }
        // Asks for a redraw after the dynamic rows have been added.
        this.view.invalidate();
    }
    
    /**
     * Only non-integrated stores whose item has at least one upgrade get this field. A null store
     * info also returns false. The choice list is the "none" label followed by one "name - price"
     * entry per upgrade, so choice index i maps to upgrades.get(i - 1). The field shows the first
     * upgrade already marked selected, or "none". It returns whether a field was added.
     */
    private boolean addUpgradeField(final LinearLayout row, LinearLayout.LayoutParams params)
    {
        if (StoreIceActivity.STORE_INFO != null && !StoreIceActivity.STORE_INFO.integrated)
        {
            if (storeItem.upgrades != null && storeItem.upgrades.size() > 0)
            {
                final List<String> upgradeOptions = new ArrayList<>();
                upgradeOptions.add(IceDescriptions.get("stores", "upgradeItemNoneText"));

                for (final StoreItemUpgrade upgrade : storeItem.upgrades)
                {
                    upgradeOptions.add(upgrade.name + " - " + upgrade.price.toCurrencyString());
                }

                View optionLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
                TextViewPlus header = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_header);
                header.setText(IceDescriptions.get("stores", "upgradeLabel"));


                final TextViewPlus field = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_field);
                field.setBackground(mTheme.rectRoundCornerGradientForm(context));
                field.setOnClickListener(getUpgradeClickListener(upgradeOptions, field));

                field.setText(upgradeOptions.get(0));

                for (final StoreItemUpgrade upgrade : storeItem.upgrades)
                {
                    if (upgrade.selected)
                    {
                        field.setText(upgrade.name + " - " + upgrade.price.toCurrencyString());
                        break;
                    }
                }

                row.addView(optionLayout, params);

                return true;
            }
        }
        
        return false;
    }
    
    private boolean addGenderField(final LinearLayout row, LinearLayout.LayoutParams params)
    {
        // Only spa entries that are not items get a gender field. An empty stored gender defaults
        // to "N". The code is then copied into selectedOption and mapped to the label at index 0,
        // 1 or 2, and any other code shows empty text. It returns whether a field was added.
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && !storeItem.isItem)
        {
            View optionLayout = inflater.inflate(R.layout.store_option_set_field_layout, null);
            TextViewPlus header = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_header);
            header.setText(IceDescriptions.get("stores", "genderLabel"));


            final TextViewPlus field = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_field);
            field.setBackground(mTheme.rectRoundCornerGradientForm(context));


            final List<String> genderOptions = new ArrayList<>();
            genderOptions.add(IceDescriptions.get("stores", "genderMaleLabel"));
            genderOptions.add(IceDescriptions.get("stores", "genderFemaleLabel"));
            genderOptions.add(IceDescriptions.get("stores", "genderNoPreferenceLabel"));

            if(TextUtils.isEmpty(storeItem.selectedSpaGender))
            {
                // set "N" as default
                storeItem.selectedSpaGender = "N";
            }
            selectedOption = storeItem.selectedSpaGender;
            switch (selectedOption)
            {
                case "M":
                    field.setText(genderOptions.get(0));
                    break;
                case "F":
                    field.setText(genderOptions.get(1));
                    break;
                case "N":
                    field.setText(genderOptions.get(2));
                    break;
                default:
                    field.setText("");
                    break;
            }
            field.setOnClickListener(getGenderClickListener(genderOptions, field));

            row.addView(optionLayout, params);
            return true;
        }
        return false;
    }
    
    /**************************************************
     *             DialogFragment Methods             *
     **************************************************/
    
    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        // Reports the item as closed on every dismissal, including the dismiss that follows a
        // successful submit.
        super.onDismiss(dialog);
        ActivityAccess.getInstance().onItemClosed(storeItem);
    }
    
    /**************************************************
     *          OnStoreItemUpdatedListener            *
     **************************************************/
    
    public interface OnStoreItemUpdatedListener
    {
        /**
         * Fired on a successful edit-mode submit, after storeItem has been updated in place.
         */
        void onItemUpdated();
    }
    
    /**
     * Date field click listener
     */
    private final View.OnClickListener dateFieldClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A new popup is inflated and sized from dp resources on each tap. The picker is set
            // to selectedDateTime only when the date text is non-empty.
            View content = inflater.inflate(R.layout.date_picker_popup_layout, null, false);

            int maxWidth = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int maxHeight = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth, getActivity().getResources().getDisplayMetrics());
            maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, getActivity().getResources().getDisplayMetrics());
            datePickerPw = new PopupWindow(content, maxWidth, maxHeight, true);

            final com.tornelia.android.widget.DatePicker tablePicker = (com.tornelia.android.widget.DatePicker) content.findViewById(R.id.datePickerPopupLayout_datePicker);
            tablePicker.build();
            
            if (!(StoreItemDetailDialogFragment.this.date.getText().toString().length() == 0))
            {
                tablePicker.setDate(selectedDateTime);
            }
            tablePicker.outsideArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    datePickerPw.dismiss();
                }
            });
            datePickerPw.setClippingEnabled(false);
            datePickerPw.showAtLocation(StoreItemDetailDialogFragment.this.view, Gravity.CENTER, 0, 0);
            datePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    dateError.setVisibility(View.GONE);
                }
            });
            // Clears any date error as soon as the picker opens. The popup's dismiss listener
            // clears it again when the popup closes.
            dateError.setVisibility(View.GONE);
            tablePicker.setOnDateChangedListener(new com.tornelia.android.widget.DatePicker.OnDateChangedListener()
            {

                @Override
                public void onDateChanged()
                {
                    // Picking a date replaces selectedDateTime with the picker's value, reports
                    // it, updates the date text and closes the popup. It then checks the time of
                    // day against the window for that day and shows the time error if it falls
                    // outside.
                    selectedDateTime = tablePicker.selectedDate;
                    ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                    date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
                    datePickerPw.dismiss();
                    validDateTime(selectedDateTime,true);
                }
            });
        }
    };


    /**
     * Time field click listener
     */
    private final View.OnClickListener timeClickFieldListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Like the date popup, it is rebuilt on each tap. The picker starts at
            // selectedDateTime, or at now plus lead time when none exists, and receives the item's
            // lead time in both cases.
            View content = inflater.inflate(R.layout.time_picker_popup_layout, null, false);

            int maxWidth = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
            int maxHeight = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
            maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth, getActivity().getResources().getDisplayMetrics());
            maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, getActivity().getResources().getDisplayMetrics());
            timePickerPw = new PopupWindow(content, maxWidth, maxHeight, true);

            final com.tornelia.android.widget.TimePicker tablePicker = (com.tornelia.android.widget.TimePicker) content.findViewById(R.id.timePickerPopupLayout_timePicker);
            tablePicker.setContext(getActivity());
            if (selectedDateTime != null)
            {
                tablePicker.setTime(selectedDateTime);
                tablePicker.leadTime = storeItem.leadTime;
            }
            else
            {
                DateTime dateTime = IceCalendarManager.getTrimmedInstance().plusMinutes(storeItem.leadTime);
                tablePicker.leadTime = storeItem.leadTime;
                tablePicker.setTime(dateTime);
            }
            tablePicker.outsideArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    timePickerPw.dismiss();
                }
            });
            // The business start and end strings are parsed with the "h:mm a" pattern, and only
            // their hour and minute are kept before the date is set.
            DateTime startDateTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.startTime);
            DateTime startTime = IceCalendarManager.getTrimmedInstance();
            // Moves the window onto the selected date. This needs selectedDateTime to be non-null,
            // which calculateFirstAvailableDateTime provides only for spa stores, where the time
            // field is shown.
            startTime = startTime.withHourOfDay(startDateTime.getHourOfDay()).withMinuteOfHour(startDateTime.getMinuteOfHour())
                    .withDate(selectedDateTime.toLocalDate());

            DateTime endDateTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.endTime);
            DateTime endTime = IceCalendarManager.getTrimmedInstance();
            endTime = endTime.withHourOfDay(endDateTime.getHourOfDay()).withMinuteOfHour(endDateTime.getMinuteOfHour())
                    .withDate(selectedDateTime.toLocalDate());

            // The picker is limited to the business window on the selected day.
            // setTimeRestrictions is called after both bounds are set.
            tablePicker.restrictedStartTime = startTime;
            tablePicker.restrictedEndTime = endTime;
            tablePicker.setTimeRestrictions();
            tablePicker.doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    // An invalid time shows no error and leaves the popup open. A valid one
                    // updates selectedDateTime, reports it, refreshes the time text, hides the
                    // time error and closes the popup.
                    if(validDateTime(tablePicker.dateTime,false))
                    {
                        selectedDateTime = tablePicker.dateTime;
                        ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                        time.setText(IceCalendarManager.printTimeWithLocale(context,selectedDateTime));
                        timeError.setVisibility(View.GONE);
                        timePickerPw.dismiss();
                    }
                }
            });
            timePickerPw.setClippingEnabled(false);
            timePickerPw.showAtLocation(StoreItemDetailDialogFragment.this.view, Gravity.CENTER, 0, 0);
            timePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    timeError.setVisibility(View.GONE);
                }
            });
            timeError.setVisibility(View.GONE);
        }
    };
    
    /**
     * optionNum indexes storeItem.optionSets, and optionLayout is the field's own layout. When the
     * selection dialog completes, the field text is rebuilt from
     * storeItem.optionSets.get(optionNum) and the field's required error is hidden.
     */
    private View.OnClickListener getOptionSetClickListener(final int optionNum, final View optionLayout)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();

                bundle.putParcelable("optionSet", storeItem.optionSets.get(optionNum));
                bundle.putString("title", storeItem.name);

                StoreOptionSelectionDialogFragment optionDialog = new StoreOptionSelectionDialogFragment();
                optionDialog.setArguments(bundle);
                optionDialog.setOnOptionSetCompletedListener(new StoreOptionSelectionDialogFragment.OnOptionSetCompletedListener()
                {
                    
                    @Override
                    public void onOptionSetCompleted()
                    {
                        final TextViewPlus err = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_error);
                        final TextViewPlus fieldValue = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_field);
                        
                        fieldValue.setBackground(mTheme.rectRoundCornerGradientForm(context));
                        fieldValue.setText(generateOptionSetString(optionNum));

                        err.setVisibility(View.GONE);
                    }
                });
                optionDialog.show(getFragmentManager(), "StoreOptionSelectionDialogFragment");
            }
        };
    }

    /**
     * The current field text preselects a row in the list through the adapter. The chosen label is
     * mapped back to a code by comparing it with the same three descriptions, and a label matching
     * none leaves selectedOption unchanged. The item is not updated here.
     */
    private View.OnClickListener getGenderClickListener(final List<String> genderOptions, final TextViewPlus field)
    {
        return new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View popupOptionsView = layoutInflater.inflate(R.layout.options_picker_popup_layout, null, false);

                int maxWidth = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
                int maxHeight = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
                maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth, getActivity().getResources().getDisplayMetrics());
                maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, getActivity().getResources().getDisplayMetrics());
                optionsPw = new PopupWindow(popupOptionsView, maxWidth, maxHeight, true);

                final OptionsPicker tableOptionPicker = (OptionsPicker) popupOptionsView.findViewById(R.id.optionspicker_picker);

                OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), genderOptions, field.getText().toString());
                tableOptionPicker.setListAdapter(adapter, adapter.getSelectedPosition());
                tableOptionPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener()
                {
                    @Override
                    public void onOptionSelected (String option)
                    {
                        if(option.equals(IceDescriptions.get("stores", "genderMaleLabel")))
                            selectedOption = "M";
                        else if(option.equals(IceDescriptions.get("stores", "genderFemaleLabel")))
                            selectedOption = "F";
                        else if(option.equals(IceDescriptions.get("stores", "genderNoPreferenceLabel")))
                            selectedOption = "N";
                        field.setText(option);
                        optionsPw.dismiss();
                    }
                });
                optionsPw.setClippingEnabled(false);
                optionsPw.showAtLocation(field, Gravity.CENTER, 0, 0);
            }
        };
    }

    /**
     * The current field text preselects a row. Choosing an entry clears every upgrade's selected
     * flag and, unless "none" at index 0 was picked, marks upgrades.get(index - 1) and shows that
     * upgrade's price in place of the base price. For example, the second entry selects
     * upgrades.get(0). Picking "none" shows the base price again.
     */
    private View.OnClickListener getUpgradeClickListener(final List<String> upgradeOptions, final TextViewPlus field)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View popupOptionsView = layoutInflater.inflate(R.layout.options_picker_popup_layout, null, false);

                int maxWidth = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
                int maxHeight = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
                maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidth, getActivity().getResources().getDisplayMetrics());
                maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeight, getActivity().getResources().getDisplayMetrics());
                optionsPw = new PopupWindow(popupOptionsView, maxWidth, maxHeight, true);

                final OptionsPicker tableOptionPicker = (OptionsPicker) popupOptionsView.findViewById(R.id.optionspicker_picker);

                OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), upgradeOptions, field.getText().toString());
                tableOptionPicker.setListAdapter(adapter, adapter.getSelectedPosition());
                tableOptionPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener()
                {
                    @Override
                    public void onOptionSelected (String option)
                    {
                        for (StoreItemUpgrade upgrade : storeItem.upgrades)
                        {
                            upgrade.selected = false;
                        }

                        if (upgradeOptions.indexOf(option) != 0)
                        {
                            storeItem.upgrades.get(upgradeOptions.indexOf(option) - 1).selected = true;
                            price.setText(storeItem.upgrades.get(upgradeOptions.indexOf(option) - 1).price.toCurrencyString());
                        }
                        else
                        {
                            price.setText(storeItem.price.toCurrencyString());
                        }
                        field.setText(option);
                        optionsPw.dismiss();
                    }
                });
                optionsPw.setClippingEnabled(false);
                optionsPw.showAtLocation(field, Gravity.CENTER, 0, 0);
            }
        };
    }
    
    /**
     * Joins the names of selected modifiers with ", " and drops the trailing separator. For
     * example, A and C selected with B not gives "A, C, ", which becomes "A, C". With nothing
     * selected the result is "".
     */
    private String generateOptionSetString(int optionNum)
    {
        OptionSet existingOption = storeItem.optionSets.get(optionNum);
        String value = "";
        
        for (OptionSetModifier modifier : existingOption.modifiers)
        {
            if (modifier.selected)
            {  
                value += modifier.name;      
                value += ", ";
            }
        }
        if (value.endsWith(", "))
        {           
            value = value.substring(0, value.length() - 2);
        }
        
        return value;
    }
    
    /**
     * Adds getTop values up the parent chain until reaching a view whose parent has the scroll
     * view's class, then subtracts a fixed 56 there. For example, a field at top 40 in a row at
     * 300 inside content at 0 under the scroll view gives 40 + 300 + (0 - 56) = 284. It returns 0
     * when there is no scroll view.
     */
    private int getRelativeTop(final View myView) 
    {
        if (iceScrollView != null)
        {
            if (myView.getParent().getClass().getName().equals(iceScrollView.getClass().getName()))
            {
                return myView.getTop() - 56;
            }
            else
            {
                return myView.getTop() + getRelativeTop((View) myView.getParent());
            }
        }
        
        return 0;
    }
    
    /**
     * Sorts the recorded offsets ascending and smooth-scrolls to the smallest, which is the
     * highest failing field. The scroll is posted to the current thread's message queue instead of
     * running inline.
     */
    private void scrollToRequired()
    {
        if (iceScrollView != null)
        {
            if (scrollablePositions.size() > 0)
            {
                Collections.sort(scrollablePositions);
                new Handler().post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        iceScrollView.smoothScrollTo(0, scrollablePositions.get(0));
                    }
                });
            }
        }
    }
    
    /**
     * Checks every rule before returning, so all errors appear at once. Spa stores need a date and
     * a time. Integrated spa stores also need a name and an email in valid format. The time window
     * is checked only when all of those passed. Option-set minimums are then checked for every
     * store type.
     */
    private boolean valid()
    {
        boolean valid = true;
        scrollablePositions.clear();
        if(StoreIceActivity.STORE_TYPE.equals(StoreType.SPA))
        {
            if(date.getText() == null || date.getText().toString().isEmpty())
            {
                scrollablePositions.add(getRelativeTop(date));
                valid = false;
                dateError.setText(IceDescriptions.get("stores", "requiredLabel"));
                dateError.setVisibility(View.VISIBLE);
            }

            if(time.getText() == null || time.getText().toString().isEmpty())
            {
                scrollablePositions.add(getRelativeTop(time));
                valid = false;
                IceLogger.d(TAG, "Spa store time error 1");
                timeError.setText(IceDescriptions.get("stores", "requiredLabel"));
                timeError.setVisibility(View.VISIBLE);
            }

            if(StoreIceActivity.STORE_INFO.integrated)
            {
                if(reservationName.getText() == null || reservationName.getText().toString().isEmpty())
                {
                    scrollablePositions.add(getRelativeTop(reservationName));
                    valid = false;
                    reservationNameError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    reservationNameError.setVisibility(View.VISIBLE);
                }
                else
                    reservationNameError.setVisibility(View.GONE);

                // An empty email shows the required label. A non-empty but malformed email shows
                // the invalid label. Only a valid email clears the error.
                if(IceValidator.isFieldEmpty(reservationEmail))
                {
                    scrollablePositions.add(getRelativeTop(reservationEmail));
                    valid = false;
                    reservationEmailError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    reservationEmailError.setVisibility(View.VISIBLE);
                }
                else if(!IceValidator.isEmailValid(reservationEmail))
                {
                    scrollablePositions.add(getRelativeTop(reservationEmail));
                    valid = false;
                    reservationEmailError.setText(IceDescriptions.get("stores", "invalidLabel"));
                    reservationEmailError.setVisibility(View.VISIBLE);
                }
                else
                    reservationEmailError.setVisibility(View.GONE);

            }

            if(valid)
            {
                valid = validDateTime(selectedDateTime,true);
            }
        }
        
        for (OptionSet optionSet : storeItem.optionSets)
        {
            if (optionSet.minimumModifiers > 0)
            {
                int selected = 0;
            
                for (OptionSetModifier modifier : optionSet.modifiers)
                {
                    if (modifier.selected)
                    {
                        selected++;
                    }
                }
                
                if (selected < optionSet.minimumModifiers)
                {
                    // Finds the option layout by the id hash set in loadDynamicViews. The error
                    // shows the required label, a space and the minimum, so a minimum of 2 reads
                    // as the label followed by " 2".
                    final View optionLayout = this.view.findViewById(optionSet.getIdHash());
                    final TextViewPlus err = (TextViewPlus) optionLayout.findViewById(R.id.storeoptionsetfield_error);

                    scrollablePositions.add(getRelativeTop(optionLayout));
                    valid = false;
                    err.setText(IceDescriptions.get("stores", "requiredLabel") + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers));
                    err.setVisibility(View.VISIBLE);
                }
            }
        }
        
        return valid;
    }

    private boolean validDateTime(DateTime selectedDateTime, boolean setError)
    {
        // now is the current trimmed time plus the item's lead time. It is the earliest allowed
        // time for a slot today.
        DateTime now = IceCalendarManager.getTrimmedInstance();
        now = now.plusMinutes(storeItem.leadTime);

        // Start and end are parsed from "h:mm a" strings. Their date part does not matter, because
        // only minute-of-day is compared below.
        DateTime start = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.startTime);
        DateTime end = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.endTime);

        DateTime defaultStartTime;
        // When the first slot was rolled to tomorrow, or a later day is chosen, the earliest
        // allowed time is the business start rather than now plus lead time, because "now"
        // refers to today's clock.
        if (start.getMinuteOfDay() < now.getMinuteOfDay() && !validateAgainstTomorrow && !selectedDateTime.toLocalDate().isAfter(now.toLocalDate()))
            defaultStartTime = now;
        else
            defaultStartTime = start;

        IceLogger.d(TAG,"comparing: " + IceCalendarManager.printDateTime(defaultStartTime) + " <= " + IceCalendarManager.printDateTime(selectedDateTime) +
                " <= " + IceCalendarManager.printDateTime(end));

        // Only minute-of-day is compared here (the date only chose the start above): a time
        // passes if its clock time lies between defaultStartTime and end, both inclusive. Example: start 9:00 AM, end 5:00 PM, now plus lead time 2:30 PM and
        // validateAgainstTomorrow false gives the window 870..1020, so 3:00 PM (900) passes and
        // 2:00 PM (840) fails.
        if (defaultStartTime.getMinuteOfDay() <= selectedDateTime.getMinuteOfDay() &&
                selectedDateTime.getMinuteOfDay() <= end.getMinuteOfDay())
        {
            return true;
        }
        else
        {
            // The date-picker path and valid() pass true and show the invalid label under the
            // time. The time picker's done button passes false and just keeps its popup open.
            if (setError)
            {
                IceLogger.d(TAG, "Spa store time error 2");
                timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
                timeError.setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    /**
     * Set the on store item updated listener
     * 
     * @param onStoreItemUpdatedListener
     *            the on store item updated listener
     */
    public void setOnStoreItemUpdatedListener(OnStoreItemUpdatedListener onStoreItemUpdatedListener)
    {
        // Must be set before an edit-mode submit for the change to be reported. Passing null makes
        // an edit submit only dismiss.
        this.onStoreItemUpdatedListener = onStoreItemUpdatedListener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The arguments carry the "edit", "item", "title" and "upsell" keys. Everything else in
        // the dialog reads storeItem, so the dialog needs these arguments to be present.
        if (getArguments() != null)
        {
            editMode = getArguments().getBoolean("edit");
            storeItem = getArguments().getParcelable("item");
            title = getArguments().getString("title");
            isUpSell = getArguments().getBoolean("upsell");

            // New items work on storeItem.clone(), so the dialog's changes go to the clone and not
            // to the instance passed in the arguments. Edit mode keeps the passed instance, which
            // the listener is later told about.
            if (!editMode)
            {
                // only clone if new item being added
                storeItem = storeItem.clone();
            }

            // The selection is reported only on first creation and not when the fragment is
            // recreated from saved state.
            if (savedInstanceState == null)
            {
                ActivityAccess.getInstance().onItemSelected(storeItem);
            }
            
        }
    }
}
