/*
 * Drives a dialog in which a guest fills in and sends one service request, with the visible fields
 * picked by the RequestType read from the fragment arguments. onCreate reads the arguments.
 * loadFragment binds and themes the views, then starts either loadRequest, which fetches the
 * request's settings and SMS providers from the server, or loadSpecialRequest, which fetches only
 * an image; both end by calling prePopulateDateAndTime and determineVisibleViewsForRequestType to
 * seed the time and attach the fields. On submit, valid checks the visible fields, submitRequest
 * may authenticate the guest, evaluateRequestTime enforces the lead time, and finalizeRequest
 * posts an XML body on a background thread and shows the outcome. requestDateTime, initialDate,
 * leadTime, options and selectedOption are written by these steps and by the picker popups, so
 * their order matters.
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
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ActiveLinearLayout;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.ConciergeInfo;
import com.tornelia.icedroidplus.core.domain.EngineeringInfo;
import com.tornelia.icedroidplus.core.domain.EngineeringItem;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.SMSProvider;
import com.tornelia.icedroidplus.core.domain.SectionDetailInfo;
import com.tornelia.icedroidplus.core.domain.SectionInfo;
import com.tornelia.icedroidplus.core.domain.ValetParkingInfo;
import com.tornelia.icedroidplus.core.domain.WakeupInfo;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.XMLBuilder;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "RequestDialogFragment";
    //Key constants
    private static final String LOG_TAG = "RequestDialogFragment";
    private static final String RAILWAY = "Railway";
    /**
     * Snooze values sent as SnoozeTime for wake-up calls. The options popup shows the localized
     * snooze labels and maps the chosen label back to one of these minute strings.
     */
    private static final String WAKE_UP_NO_SNOOZE_VALUE = "0";
    private static final String WAKE_UP_FIVE_MIN_SNOOZE_VALUE = "5";
    private static final String WAKE_UP_TEN_MIN_SNOOZE_VALUE = "10";
    private static final String WAKE_UP_FIFTEEN_MIN_SNOOZE_VALUE = "15";
    private RequestType type;
    private String systemFunction;
    private String menuId;
    private String cardImageUrl;
    private boolean overrideAuthentication;
    private boolean specialRequest;
    private String specialTitle;
    private String specialImage;
    private Map<String, String> specialExtra;
    private GuestUserInfo user;
    private List<String> options;
    private List<SMSProvider> providers;
    private List<String> providerNames;
    /**
     * Minutes added to the current time to get the earliest allowed request time. It is first
     * parsed from the "specialLeadTime" argument, and loadRequest overwrites it with the LeadTime
     * of the fetched settings for every type except concierge and miscellaneous.
     */
    private int leadTime = 0;
    /**
     * Set from the server response in loadRequest. It decides whether the contact field is
     * attached and validated and whether a Contact element is sent. It stays false for special
     * requests because loadSpecialRequest never sets it.
     */
    private boolean displayContactField = false;
    private boolean isContactFieldRequired = false;
    /**
     * True only for global-user setups and never for MISCELLANEOUS. It switches on the name, room,
     * access code or arrival date credential fields, their validation, and the authentication step
     * in submitRequest.
     */
    private boolean useAuthentication;
    /**
     * Scroll offsets of the fields that failed the last valid() run. The list is cleared at the
     * start of each run and sorted by scrollToRequired so that the topmost invalid field is
     * scrolled to.
     */
    private ArrayList<Integer> scrollablePositions = new ArrayList<>();
    private TextViewPlus title;
    private TextViewPlus subtitle;
    private ImageView image;
    private TextViewPlus confirmationTitle;
    private TextViewPlus confirmationSubtitle;
    private TextViewPlus guest;
    private TextViewPlus nameHeader;
    private TextViewPlus nameError;
    private EditTextPlus nameField;

    //Wake up snooze labels
    private String wakeUpNoSnoozeLabel;
    private String wakeUpFiveMinSnoozeLabel;
    private String wakeUpTenMinSnoozeLabel;
    private String wakeUpFifteenMinSnoozeLabel;
    //Room Request views
    private TextViewPlus roomHeader;
    private TextViewPlus roomError;
    private EditTextPlus roomField;
    //Access Code Request views
    private TextViewPlus accessCodeHeader;
    private TextViewPlus accessCodeError;
    private EditTextPlus accessCodeField;
    //Arrival Date Request Views
    private TextViewPlus arrivalDateHeader;
    private TextViewPlus arrivalDateError;
    private LinearLayout arrivalDateBg;
    private TextViewPlus arrivalDate;
    //Date, Time, Options and Persons Request view
    private LinearLayout fieldLayout;
    private LinearLayout dummyLayout;
    private TextViewPlus dateFieldHeader;
    private LinearLayout dateFieldWrapper;
    private LinearLayout dateFieldBg;
    private TextViewPlus dateFieldError;
    private TextViewPlus dateField;
    private TextViewPlus timeFieldHeader;
    private LinearLayout timeFieldWrapper;
    private LinearLayout timeFieldBg;
    private TextViewPlus timeFieldError;
    private TextViewPlus timeField;
    private LinearLayout optionsFieldWrapper;
    private TextViewPlus optionsFieldHeader;
    private TextViewPlus optionsFieldError;
    private EditTextPlus optionsField;
    private LinearLayout ticketNumberFieldWrapper;
    private TextViewPlus ticketNumberFieldHeader;
    private TextViewPlus ticketNumberFieldError;
    private EditTextPlus ticketNumberField;
    private LinearLayout quantityWrapper;
    private TextViewPlus quantityHeader;
    private TextViewPlus quantity;
    private ActiveLinearLayout minusQuantity;
    private LinearLayout personsFieldWrapper;
    private TextViewPlus personsFieldError;
    private EditTextPlus personsField;
    private LinearLayout phoneNumberFieldWrapper;
    private TextViewPlus phoneNumberFieldError;
    private EditTextPlus phoneNumberField;
    private LinearLayout contactFieldWrapper;
    private TextViewPlus contactFieldError;
    private EditTextPlus contactField;
    private LinearLayout smsFieldWrapper;
    private LinearLayout providerWrapper;
    private TextViewPlus smsFieldError;
    private EditTextPlus smsField;
    private TextViewPlus providerHeader;
    private TextViewPlus providerError;
    private EditTextPlus provider;
    //Remaining views
    private LinearLayout fromToFieldWrapper;
    private TextViewPlus fromFieldHeader;
    private TextViewPlus fromFieldError;
    private EditTextPlus fromField;
    private TextViewPlus toFieldHeader;
    private TextViewPlus toFieldError;
    private EditTextPlus toField;
    private LinearLayout commentFieldWrapper;
    private TextViewPlus commentHeader;
    private EditTextPlus commentField;
    private ButtonPlus submitButton;
    //Logistical views
    private LinearLayout submittedLayout;
    private TextViewPlus errorLabel;
    private ProgressBar progress;
    private RelativeLayout content;
    private LinearLayout fieldWrapper;
    //Date and time state and pickers
    private DateTime requestDateTime;
    private DateTime arrivalDateTime;
    /**
     * Earliest time the guest may pick, set once by prePopulateDateAndTime. Until then it is null,
     * which makes validTimeInput return false.
     */
    private DateTime initialDate;
    private PopupWindow datePickerPw;
    private PopupWindow timePickerPw;
    private PopupWindow optionsPw;
    private PopupWindow providerPw;
    /**
     * Value sent for the chosen option. For wake-up calls it holds a snooze minute string rather
     * than the label shown in the field.
     */
    private String selectedOption;
    private String selectedProvider;
    /**
     * Request type string taken from the concierge settings of a miscellaneous request and sent as
     * the Type element.
     */
    private String customRequestType;
    /**
     * Opens the request date picker as a popup over the dialog. Picking a date replaces
     * requestDateTime with the picker's selectedDate, reports it, and closes the popup. The time
     * label is not reprinted here.
     */
    private View.OnClickListener dateFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearAllFocus();
            dateFieldBg.setActivated(true);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View customView = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            // Popup size comes from integer resources in dp and is converted to pixels with the
            // screen density; for example, 300 at density 2.0 gives 600 px.
            int width = getResources().getInteger(R.integer.date_picker_popup_width);
            int height = getResources().getInteger(R.integer.date_picker_popup_height);
            int dimenPixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources
                    ().getDisplayMetrics());
            int dimenPixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources
                    ().getDisplayMetrics());
            // The last argument makes the popup focusable, so it takes input while shown.
            datePickerPw = new PopupWindow(customView, dimenPixelsWidth, dimenPixelsHeight, true);
            DatePicker datePicker = customView.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.build();
            // The picker is seeded with requestDateTime only once the date field shows text;
            // otherwise it keeps its own default date.
            if (dateField.getText().toString().length() != 0) {
                datePicker.setDate(requestDateTime);
            }
            datePicker.outsideArea.setOnClickListener(view1 -> datePickerPw.dismiss());
            datePickerPw.setClippingEnabled(false);
            // The fragment's root view only supplies the window to attach to; Gravity.CENTER with
            // zero offsets centres the popup in that window.
            datePickerPw.showAtLocation(RequestDialogFragment.this.view, Gravity.CENTER, 0, 0);
            datePickerPw.setOnDismissListener(() -> dateFieldBg.setActivated(false));
            dateFieldError.setVisibility(View.GONE);
            datePicker.setOnDateChangedListener(() -> {
                dateField.setText(IceCalendarManager.printDateWithLocale(datePicker
                        .selectedDate));
                requestDateTime = datePicker.selectedDate; //Needs to occur BEFORE validity check
                ActivityAccess.getInstance().onDeliveryTimeSelected(requestDateTime);
                dateFieldBg.setActivated(false);
                datePickerPw.dismiss();
                validTimeInput(requestDateTime); //Needs to occur AFTER all time components are set
            });
        }
    };
    /**
     * Same popup as the request date picker, but it edits arrivalDateTime, which finalizeRequest
     * appends to the guest name. The picker is always seeded with the current arrival date, and no
     * validity check runs on the chosen date.
     */
    private View.OnClickListener arrivalDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearAllFocus();
            arrivalDateBg.setActivated(true);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View customView = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int width = getResources().getInteger(R.integer.date_picker_popup_width);
            int height = getResources().getInteger(R.integer.date_picker_popup_height);
            int dimenPixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources
                    ().getDisplayMetrics());
            int dimenPixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources
                    ().getDisplayMetrics());
            datePickerPw = new PopupWindow(customView, dimenPixelsWidth, dimenPixelsHeight, true);
            DatePicker datePicker = customView.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.build();
            datePicker.setDate(arrivalDateTime);
            datePicker.outsideArea.setOnClickListener(view1 -> datePickerPw.dismiss());
            datePickerPw.setClippingEnabled(false);
            datePickerPw.showAtLocation(RequestDialogFragment.this.view, Gravity.CENTER, 0, 0);
            datePickerPw.setOnDismissListener(() -> arrivalDateBg.setActivated(false));
            arrivalDateError.setVisibility(View.GONE);
            datePicker.setOnDateChangedListener(() -> {
                arrivalDateTime = datePicker.selectedDate;
                arrivalDate.setText(IceCalendarManager
                        .printDateWithLocale(arrivalDateTime));
                arrivalDateBg.setActivated(false);
                datePickerPw.dismiss();
            });
        }
    };
    /**
     * Opens the time picker popup. The chosen time is accepted only when the Done button is
     * pressed and validTimeInput passes, and only then is it written to requestDateTime and the
     * time label.
     */
    private View.OnClickListener timeFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearAllFocus();
            timeFieldBg.setActivated(true);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View customView = inflater.inflate(R.layout.time_picker_popup_layout, null, false);
            int width = getResources().getInteger(R.integer.time_picker_popup_width);
            int height = getResources().getInteger(R.integer.time_picker_popup_height);
            int dimenPixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources
                    ().getDisplayMetrics());
            int dimenPixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources
                    ().getDisplayMetrics());
            timePickerPw = new PopupWindow(customView, dimenPixelsWidth, dimenPixelsHeight, true);
            TimePicker timePicker = customView.findViewById(R.id
                    .timePickerPopupLayout_timePicker);
            // The picker is seeded with requestDateTime only when the time field already shows
            // text.
            timePicker.setContext(getActivity());
            if (timeField.getText().toString().length() > 0) {
                timePicker.setTime(requestDateTime);
            }
            timePicker.outsideArea.setOnClickListener(view1 -> timePickerPw.dismiss());
            // A time that fails validTimeInput keeps the popup open; validTimeInput has already
            // made timeFieldError visible behind it.
            timePicker.doneButton.setOnClickListener(view1 -> {
                if (validTimeInput(timePicker.dateTime)) {
                    timeFieldError.setVisibility(View.GONE);
                    requestDateTime = timePicker.dateTime;
                    ActivityAccess.getInstance().onDeliveryTimeSelected(requestDateTime);
                    timeField.setText(IceCalendarManager.printTimeWithLocale
                            (context, requestDateTime));
                    timeFieldBg.setActivated(false);
                    timePickerPw.dismiss();
                }
            });
            // When the requested date is today (the comparison ignores the time of day), the
            // picker is limited to the range from initialDate to 23:59 of that day. For example,
            // with initialDate at 10:45 the guest can pick 10:45 through 23:59. Other dates get no
            // restriction from this code.
            if (DateTimeComparator.getDateOnlyInstance().compare(requestDateTime, IceCalendarManager
                    .getTrimmedInstance()) == 0) {
                timePicker.restrictedStartTime = initialDate;
                timePicker.restrictedEndTime = initialDate.withTime(23, 59, 0, 0);
                timePicker.setTimeRestrictions();
            }
            timePickerPw.setClippingEnabled(false);
            timePickerPw.showAtLocation(RequestDialogFragment.this.view, Gravity.CENTER, 0, 0);
            // Closing the popup without a valid Done hides any time error that a rejected attempt
            // showed.
            timePickerPw.setOnDismissListener(() -> {
                timeFieldError.setVisibility(View.GONE);
                timeFieldBg.setActivated(false);
            });
            timeFieldError.setVisibility(View.GONE);
        }
    };
    /**
     * Opens a list popup over the options of the current type. It sets the options field text and
     * selectedOption from the row the guest taps.
     */
    private View.OnClickListener optionsFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearAllFocus();
            optionsField.setActivated(true);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View customView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            int width = getResources().getInteger(R.integer.option_picker_popup_width);
            int height = getResources().getInteger(R.integer.option_picker_popup_height);
            int dimenPixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources
                    ().getDisplayMetrics());
            int dimenPixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources
                    ().getDisplayMetrics());
            optionsPw = new PopupWindow(customView, dimenPixelsWidth, dimenPixelsHeight, true);
            customView.findViewById(R.id.optionspicker_shadow).setOnClickListener(view1 -> optionsPw.dismiss());
            OptionsPicker optionsPicker = customView.findViewById(R.id.optionspicker_picker);
            // The adapter receives the field's current text so that it can report which row to
            // preselect.
            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), options,
                    optionsField.getText().toString());
            optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());
            optionsPicker.setOnOptionSelectedListenerListener(option -> {
                // Wake-up labels are matched case-insensitively back to their minute values; for
                // example, tapping the five-minute label stores "5". A label that matches none of
                // the four leaves selectedOption unchanged.
                if (type == RequestType.WAKE_UP_CALL) {
                    if (option.equalsIgnoreCase(wakeUpNoSnoozeLabel)) {
                        selectedOption = RequestDialogFragment.WAKE_UP_NO_SNOOZE_VALUE;
                    } else if (option.equalsIgnoreCase(wakeUpFiveMinSnoozeLabel)) {
                        selectedOption = RequestDialogFragment.WAKE_UP_FIVE_MIN_SNOOZE_VALUE;
                    } else if (option.equalsIgnoreCase(wakeUpTenMinSnoozeLabel)) {
                        selectedOption = RequestDialogFragment.WAKE_UP_TEN_MIN_SNOOZE_VALUE;
                    } else if (option.equalsIgnoreCase(wakeUpFifteenMinSnoozeLabel)) {
                        selectedOption = RequestDialogFragment.WAKE_UP_FIFTEEN_MIN_SNOOZE_VALUE;
                    }
                } else {
                    selectedOption = option;
                }
                optionsField.setText(option);
                optionsFieldError.setVisibility(View.GONE);
                optionsField.setActivated(false);
                optionsPw.dismiss();
            });
            optionsPw.setClippingEnabled(false);
            // timeField is used only to reach the window the popup attaches to; the popup itself
            // is centred.
            optionsPw.showAtLocation(timeField, Gravity.CENTER, 0, 0);
            optionsPw.setOnDismissListener(() -> {
                optionsFieldError.setVisibility(View.GONE);
                optionsField.setActivated(false);
            });
            optionsFieldError.setVisibility(View.GONE);
        }
    };
    /**
     * Same list popup as the options picker, but over the SMS provider names loaded by
     * loadRequest.
     */
    private View.OnClickListener providerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearAllFocus();
            provider.setActivated(true);
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View customView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            final int width = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
            final int height = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            int dimenPixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
                    displayMetrics);
            int dimenPixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height,
                    displayMetrics);
            providerPw = new PopupWindow(customView, dimenPixelsWidth, dimenPixelsHeight, true);
            customView.findViewById(R.id.optionspicker_shadow).setOnClickListener(view1 -> providerPw.dismiss());
            OptionsPicker optionsPicker = customView.findViewById(R.id.optionspicker_picker);
            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), providerNames,
                    provider.getText().toString());
            optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());
            // Only the provider's display name is kept here; findProviderByName turns it into the
            // provider id when the request is sent.
            optionsPicker.setOnOptionSelectedListenerListener(option -> {
                selectedProvider = option;
                provider.setText(option);
                providerError.setVisibility(View.GONE);
                provider.setActivated(false);
                providerPw.dismiss();
            });
            providerPw.setClippingEnabled(false);
            providerPw.showAtLocation(timeField, Gravity.CENTER, 0, 0);
            providerPw.setOnDismissListener(() -> {
                providerError.setVisibility(View.GONE);
                provider.setActivated(false);
            });
            providerError.setVisibility(View.GONE);
        }
    };

    /**
     * Reads the request settings from the arguments and decides whether credential fields are
     * used. It runs before the views exist, so it only fills fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = GuestUserInfo.getInstance();
        if (getArguments() != null) {
            type = RequestType.fromFunctionString(getArguments().getString("type"));
            IceLogger.d(LOG_TAG, "Request Type: " + type);
            systemFunction = getArguments().getString("systemFunction");
            menuId = getArguments().getString("menuId");
            cardImageUrl = getArguments().getString("cardImage");
            overrideAuthentication = getArguments().getBoolean("overrideAuthentication");
            IceLogger.d(LOG_TAG, "override auth: " + overrideAuthentication);
            specialRequest = getArguments().getBoolean("special");
            specialTitle = getArguments().getString("specialTitle");
            specialImage = getArguments().getString("specialImage");
            // The extra map is stored in the bundle as a HashMap and is cast back here.
            // finalizeRequest reads "sectionId" and "course" from it for the personal trainer,
            // golf and restaurant reservation types.
            specialExtra = (HashMap<String, String>) getArguments().getSerializable("specialExtra");
            String leadTimeString = getArguments().getString("specialLeadTime");
            // A missing or non-numeric lead time falls back to 0; for example, "30" gives 30
            // minutes and "abc" gives 0.
            leadTime = 0;
            if (leadTimeString != null) {
                try {
                    leadTime = Integer.valueOf(leadTimeString);
                } catch (NumberFormatException e) {
                    leadTime = 0;
                }
            }
        }

        // Only the first creation reports that a request was started. A recreated fragment has
        // saved state and does not report it again.
        if (savedInstanceState == null) {
            ActivityAccess.getInstance().onRequestInitiated(type);
        }

        useAuthentication = !type.equals(RequestType.MISCELLANEOUS) && GlobalSettings.getInstance()
                .isGlobalUser;
    }

    /**
     * Fills localized labels and hints for the views bound in loadFragment. It dereferences views
     * that loadFragment assigns only under matching conditions, so it must run after loadFragment,
     * and its branches must stay in step with loadFragment's.
     */
    @Override
    protected void setIceDescriptions() {
        confirmationTitle.setText(IceDescriptions.get("request", "genericConfirmationTitleText"));
        confirmationSubtitle.setText(IceDescriptions.get("request",
                "genericConfirmationSubtitleText"));

        // Override mode asks for a full name and an arrival date. Normal mode asks for a last name
        // and a room number, plus an access code when that setting is on.
        if (useAuthentication) {
            if (overrideAuthentication) {
                nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
                arrivalDateHeader.setText(IceDescriptions.get("request",
                        "guestArrivalDateHeaderLabel"));
            } else {
                nameHeader.setText(IceDescriptions.get("request", "guestLastNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestLastNameHintLabel"));
                roomHeader.setText(IceDescriptions.get("request", "guestRoomNumberHeaderLabel"));
                roomField.setHint(IceDescriptions.get("request", "guestRoomNumberHintLabel"));
                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    accessCodeHeader.setText(IceDescriptions.get("request", "accessCodeHeaderLabel"));
                    accessCodeField.setHint(IceDescriptions.get("request", "accessCodeHintLabel"));
                }
            }
        } else if (type.equals(RequestType.MISCELLANEOUS) && !GlobalSettings.getInstance()
                .isInRoomDevice) {
            nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
            nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
            arrivalDateHeader.setText(IceDescriptions.get("request",
                    "guestArrivalDateHeaderLabel"));
        }

        dateFieldHeader.setText(IceDescriptions.get("request", "dateHeaderLabel"));
        timeFieldHeader.setText(IceDescriptions.get("request", "timeHeaderLabel"));

        // The options, ticket, persons, phone and SMS views exist only when the type shows them,
        // so each label is set inside the same type check used to inflate the view.
        if (type.isOptionListVisible()) {
            optionsFieldHeader.setText(getOptionsHeader());
            optionsField.setHint(IceDescriptions.get("request", "optionsHintLabel"));
        }

        // The header view is looked up through its wrapper because all inflated field layouts
        // share the same child ids.
        if (type.isTicketNumberVisible()) {
            ((TextViewPlus) ticketNumberFieldWrapper.findViewById(R.id.requestfield_header))
                    .setText(IceDescriptions.get("request", "ticketNumberHeaderLabel"));
            ticketNumberField.setHint(IceDescriptions.get("request", "ticketNumberHintLabel"));
        }

        // Railway counts persons with the plus/minus quantity stepper; other types that show
        // persons use a numeric text field.
        if (type.isPersonsVisible() && type.getName().equalsIgnoreCase("Railway")) {
            quantityHeader = quantityWrapper.findViewById(R.id.requestquantity_header);
            quantityHeader.setText(IceDescriptions.get("request", "personsHeaderLabel"));
        } else if (type.isPersonsVisible()) {
            ((TextViewPlus) personsFieldWrapper.findViewById(R.id.requestfield_header))
                    .setText(IceDescriptions.get("request", "personsHeaderLabel"));
            personsField.setHint(IceDescriptions.get("request", "personsHintLabel"));
        }
        if (type.isPhoneNumberVisible()) {
            ((TextViewPlus) phoneNumberFieldWrapper.findViewById(R.id.requestfield_header))
                    .setText(IceDescriptions.get("request", "phoneNumberHeaderLabel"));
            phoneNumberField.setHint(IceDescriptions.get("request", "phoneNumberHintLabel"));
        }
        if (type.isSmsNumberVisible()) {
            ((TextViewPlus) smsFieldWrapper.findViewById(R.id.requestfield_header))
                    .setText(IceDescriptions.get("request", "smsHeaderLabel"));
            smsField.setHint(IceDescriptions.get("request", "smsHintLabel"));

            // The provider views exist only when SMS providers are enabled, in addition to the SMS
            // field being visible.
            if (GlobalSettings.getInstance().useSMSProvider) {
                providerHeader.setText(IceDescriptions.get("request", "smsProviderHeaderLabel"));
                provider.setHint(IceDescriptions.get("request", "smsProviderHintLabel"));
            }
        }

        // From and To headers are always set, even when determineVisibleViewsForRequestType later
        // hides that wrapper; getFromHeader and getToHeader choose the wording by type.
        fromFieldHeader.setText(getFromHeader());
        fromField.setHint(IceDescriptions.get("request", "fromHintLabel"));
        toFieldHeader.setText(getToHeader());
        toField.setHint(IceDescriptions.get("request", "toHintLabel"));

        commentHeader.setText(IceDescriptions.get("request", "commentHeaderLabel"));
        submitButton.setText(IceDescriptions.get("request", "submitLabel"));
        errorLabel.setText(IceDescriptions.get("request", "errorText"));
    }

    /**
     * Sizes the dialog window before returning the view inflated by the base class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.request_dialog_fragment_layout);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Tablets get a fixed size taken from dp integer resources. Phones get the full screen in
        // pixels; COMPLEX_UNIT_PX returns the value unchanged, so for example a 1080-wide screen
        // gives 1080.
        if (Utility.isTabletDevice(getActivity())) {
            int width = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int height = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            int dimenPixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    width, getActivity().getResources().getDisplayMetrics());
            int dimenPixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    height, getActivity().getResources().getDisplayMetrics());
            params.width = dimenPixelsWidth;
            params.height = dimenPixelsHeight;
            params.dimAmount = 0.8f;
        } else {
            int width = getActivity().getResources().getDisplayMetrics().widthPixels;
            int height = getActivity().getResources().getDisplayMetrics().heightPixels;
            int dimenPixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, width,
                    getActivity().getResources().getDisplayMetrics());
            int dimenPixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                    height, getActivity().getResources().getDisplayMetrics());
            params.width = dimenPixelsWidth;
            params.height = dimenPixelsHeight;
            params.dimAmount = 0.8f;
        }

        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Taps outside the dialog do not cancel it, so the request is cancelled only through
        // onCancel or the tablet close button.
        getDialog().setCanceledOnTouchOutside(false);
        // The same window parameters are applied to the root view so that it takes the window's
        // size.
        view.setLayoutParams(params);

        return view;
    }

    /**
     * Binds and themes every view, wires the listeners, and starts loading the request data. Many
     * fields are assigned only in some branches, and every later method guards or matches those
     * same branches.
     */
    @Override
    protected void loadFragment() {
        //Default time to the current time
        requestDateTime = IceCalendarManager.getTrimmedInstance();
        arrivalDateTime = IceCalendarManager.getTrimmedInstance();
        // The provisional time is reported at once; prePopulateDateAndTime reports the rounded
        // time again after loading finishes.
        ActivityAccess.getInstance().onDeliveryTimeSelected(requestDateTime);

        final RelativeLayout root = view.findViewById(R.id.requestdialog);
        root.requestFocus();
        // Tapping empty space in the dialog clears focus and hides the keyboard through
        // clearAllFocus.
        root.setOnClickListener(view -> clearAllFocus());

        view.findViewById(R.id.requestdialog_header).setBackground(mTheme
                .colorHeaderBgGradient(context));
        //Setup Views
        title = view.findViewById(R.id.requestdialog_title);
        subtitle = view.findViewById(R.id.requestdialog_subtitle);
        image = view.findViewById(R.id.requestdialog_image);
        guest = view.findViewById(R.id.requestdialog_guest);
        confirmationTitle = view.findViewById(R.id.requestdialog_confirmtitle);
        confirmationSubtitle = view.findViewById(R.id.requestdialog_confirmsubtitle);
        LinearLayout globalUserCredentialsWrapper = view.findViewById(R.id
                .requestdialog_globalusercredentials);
        LinearLayout accessCodeWrapper = view.findViewById(R.id
                .requestdialog_accesscodewrapper);
        LinearLayout roomWrapper = view.findViewById(R.id.requestdialog_roomwrapper);
        LinearLayout arrivalDateWrapper = view.findViewById(R.id.requestdialog_arrivaldatewrapper);
        // The snooze labels are read before loading starts because loadRequest adds them to
        // options in the background and the options listener compares against them.
        wakeUpNoSnoozeLabel = IceDescriptions.get("request", "snoozeNone");
        wakeUpFiveMinSnoozeLabel = IceDescriptions.get("request", "snoozeMinutesFive");
        wakeUpTenMinSnoozeLabel = IceDescriptions.get("request", "snoozeMinutesTen");
        wakeUpFifteenMinSnoozeLabel = IceDescriptions.get("request", "snoozeMinutesFifteen");
        view.findViewById(R.id.requestdialog_namebg).setBackground(mTheme.fieldBgSelector
                (context));
        nameHeader = view.findViewById(R.id.requestdialog_nameheader);
        nameError = view.findViewById(R.id.requestdialog_nameerror);
        nameField = view.findViewById(R.id.requestdialog_name);
        nameField.setHintTextColor(mTheme.textHintSelector(context));
        // Chooses one of four credential layouts. Override mode uses a full name and an arrival
        // date; normal mode uses a last name, a room and an optional access code; a miscellaneous
        // request off an in-room device uses a full name and an arrival date; any other case hides
        // the credential block entirely.
        if (useAuthentication) {
            if (overrideAuthentication) {
                arrivalDateHeader = view.findViewById(R.id.requestdialog_arrivaldateheader);
                arrivalDateError = view.findViewById(R.id.requestdialog_arrivaldateerror);
                arrivalDateBg = view.findViewById(R.id.requestdialog_arrivaldatebg);
                arrivalDateBg.setBackground(mTheme.fieldBgSelector
                        (context));
                arrivalDate = view.findViewById(R.id.requestdialog_arrivaldate);
                arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
                arrivalDate.setOnClickListener(arrivalDateClickListener);
                ImageView calIcon = view.findViewById(R.id.imgDatePicker);
                calIcon.setOnClickListener(arrivalDateClickListener);

                //hide unnecessary views
                roomWrapper.setVisibility(View.GONE);
                // Hidden wrappers leave roomField, roomError and the access code views null, which
                // valid and finalizeRequest rely on by checking the same flags before using them.
                accessCodeWrapper.setVisibility(View.GONE);

                //populate name field
                nameField.setText(GuestUserInfo.getInstance().mAuthFullName);
            } else {
                // Name and room are prefilled from the values finalizeRequest cached after an
                // earlier request.
                view.findViewById(R.id.requestdialog_roombg).setBackground
                        (mTheme.fieldBgSelector(context));
                roomHeader = view.findViewById(R.id.requestdialog_roomheader);
                roomError = view.findViewById(R.id.requestdialog_roomerror);
                roomField = view.findViewById(R.id.requestdialog_room);
                roomField.setHintTextColor(mTheme.textHintSelector(context));
                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    view.findViewById(R.id.requestdialog_accesscodebg)
                            .setBackground(mTheme.fieldBgSelector(context));
                    accessCodeHeader = view.findViewById(R.id.requestdialog_accesscodeheader);
                    accessCodeError = view.findViewById(R.id.requestdialog_accesscodeerror);
                    accessCodeField = view.findViewById(R.id.requestdialog_accesscode);
                    accessCodeField.setHintTextColor(mTheme.textHintSelector(context));
                } else {
                    // When access codes are off, the access code views stay null and the wrapper
                    // is hidden.
                    accessCodeWrapper.setVisibility(View.GONE);
                }

                //hide unnecessary views
                arrivalDateWrapper.setVisibility(View.GONE);

                //populate name field and room field
                nameField.setText(GuestUserInfo.getInstance().mAuthLastName);
                roomField.setText(GuestUserInfo.getInstance().mAuthRoomNumber);
            }
        } else if (type.equals(RequestType.MISCELLANEOUS) && !GlobalSettings.getInstance()
                .isInRoomDevice) {
            arrivalDateHeader = view.findViewById(R.id.requestdialog_arrivaldateheader);
            arrivalDateError = view.findViewById(R.id.requestdialog_arrivaldateerror);
            arrivalDateBg = view.findViewById(R.id.requestdialog_arrivaldatebg);
            arrivalDateBg.setBackground(mTheme.fieldBgSelector
                    (context));
            arrivalDate = view.findViewById(R.id.requestdialog_arrivaldate);
            arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
            arrivalDate.setOnClickListener(arrivalDateClickListener);
            ImageView calIcon = view.findViewById(R.id.imgDatePicker);
            calIcon.setOnClickListener(arrivalDateClickListener);

            //hide unnecessary views
            roomWrapper.setVisibility(View.GONE);
            accessCodeWrapper.setVisibility(View.GONE);

            //populate name field
            nameField.setText(GuestUserInfo.getInstance().mAuthFullName);
        } else {
            // Without credentials, nameField is still bound but its wrapper is hidden;
            // finalizeRequest then takes the name from GuestUserInfo or from this field, depending
            // on the in-room check.
            globalUserCredentialsWrapper.setVisibility(View.GONE);
        }
        dateFieldHeader = view.findViewById(R.id.requestdialog_datefieldheader);
        dateFieldWrapper = view.findViewById(R.id.requestdialog_datefieldwrapper);
        dateFieldBg = view.findViewById(R.id.requestdialog_datefieldbg);
        dateFieldBg.setBackground(mTheme.fieldBgSelector(context));
        dateFieldError = view.findViewById(R.id.requestdialog_datefielderror);
        dateField = view.findViewById(R.id.requestdialog_datefield);
        dateField.setHintTextColor(mTheme.textHintSelector(context));
        // The field and its calendar icon share one listener, so either one opens the date popup.
        dateField.setOnClickListener(dateFieldClickListener);
        ImageView calIcon = view.findViewById(R.id.requestdialog_imgDatePicker);
        calIcon.setOnClickListener(dateFieldClickListener);
        timeFieldHeader = view.findViewById(R.id.requestdialog_timefieldheader);
        timeFieldWrapper = view.findViewById(R.id.requestdialog_timefieldwrapper);
        timeFieldBg = view.findViewById(R.id.requestdialog_timefieldbg);
        timeFieldBg.setBackground(mTheme.fieldBgSelector(context));
        timeFieldError = view.findViewById(R.id.requestdialog_timefielderror);
        timeField = view.findViewById(R.id.requestdialog_timefield);
        timeField.setHintTextColor(mTheme.textHintSelector(context));
        timeField.setOnClickListener(timeFieldClickListener);
        ImageView clockIcon = view.findViewById(R.id.imgTimePicker);
        clockIcon.setOnClickListener(timeFieldClickListener);
        // fieldLayout receives the optional fields later, when determineVisibleViewsForRequestType
        // attaches them.
        fieldLayout = view.findViewById(R.id.requestdialog_fieldlayout);
        // Optional fields are inflated without a parent, so the layout parameters from the XML are
        // dropped; determineVisibleViewsForRequestType sets their parameters when it attaches
        // them.
        if (type.isOptionListVisible()) {
            optionsFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout,
                    null);
            optionsFieldHeader = optionsFieldWrapper.findViewById(R.id.requestfield_header);
            optionsFieldError = optionsFieldWrapper.findViewById(R.id.requestfield_error);
            optionsField = optionsFieldWrapper.findViewById(R.id.requestfield_text);
            optionsField.setBackground(mTheme.fieldBgSelector(context));
            optionsField.setHintTextColor(mTheme.textHintSelector(context));
            // The options field is not focusable, so a tap opens the picker instead of the
            // keyboard.
            optionsField.setFocusable(false);
            optionsField.setOnClickListener(optionsFieldClickListener);
        }
        if (type.isTicketNumberVisible()) {
            ticketNumberFieldWrapper = (LinearLayout) inflater.inflate(R.layout
                    .request_field_layout, null);
            ticketNumberFieldHeader = ticketNumberFieldWrapper.findViewById(R.id
                    .requestfield_header);
            ticketNumberFieldError = ticketNumberFieldWrapper.findViewById(R.id.requestfield_error);
            ticketNumberField = ticketNumberFieldWrapper.findViewById(R.id.requestfield_text);
            ticketNumberField.setBackground(mTheme.fieldBgSelector(context));
            ticketNumberField.setHintTextColor(mTheme.textHintSelector(context));
            // Each editable field hides its own error label as soon as it gains focus.
            ticketNumberField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    ticketNumberFieldError.setVisibility(View.GONE);
                }
            });
        }
        if (type.isPersonsVisible() && type.getName().equalsIgnoreCase("Railway")) {
            quantityWrapper = (LinearLayout) inflater.inflate(R.layout.request_quantity_layout,
                    null);
            quantityHeader = quantityWrapper.findViewById(R.id.requestquantity_header);
            quantity = quantityWrapper.findViewById(R.id.requestquantity_quantity);
            quantity.setBackground(mTheme.rectGradientForm(context));
            // The stepper starts at 1 with minus disabled, so the count can never go below 1.
            quantity.setText(IceNumberManager.formatNumber(1L));
            ActiveLinearLayout plusQuantity = quantityWrapper.findViewById(R.id
                    .requestquantity_plusquantity);
            plusQuantity.setBackground(mTheme.buttonBgRightPressedFormSelector(context));
            // Going from 1 re-enables minus; for example, 1 plus one gives 2 with minus active.
            plusQuantity.setOnClickListener(view -> {
                int value = Integer.parseInt(quantity.getText().toString());
                if (value == 1) {
                    minusQuantity.setAlpha(1);
                    minusQuantity.setEnabled(true);
                }
                quantity.setText(IceNumberManager.formatNumber(value + 1));
            });
            minusQuantity = quantityWrapper.findViewById(R.id.requestquantity_minusquantity);
            minusQuantity.setBackground(mTheme.buttonBgLeftPressedFormSelector(context));
            minusQuantity.setAlpha(0.5f);
            minusQuantity.setEnabled(false);
            // Going down from 2 disables minus again; for example, 2 minus one gives 1 with minus
            // greyed out at half opacity.
            minusQuantity.setOnClickListener(view -> {
                int value = Integer.parseInt(quantity.getText().toString());
                if (value == 2) {
                    minusQuantity.setAlpha(0.5f);
                    minusQuantity.setEnabled(false);
                }
                quantity.setText(IceNumberManager.formatNumber(value - 1));
            });
        } else if (type.isPersonsVisible()) {
            personsFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout,
                    null);
            personsFieldError = personsFieldWrapper.findViewById(R.id.requestfield_error);
            personsField = personsFieldWrapper.findViewById(R.id.requestfield_text);
            personsField.setBackground(mTheme.fieldBgSelector(context));
            personsField.setHintTextColor(mTheme.textHintSelector(context));
            // The persons field takes only numeric input.
            personsField.setInputType(InputType.TYPE_CLASS_NUMBER);
            personsField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    personsFieldError.setVisibility(View.GONE);
                }
            });
        }
        if (type.isPhoneNumberVisible()) {
            phoneNumberFieldWrapper = (LinearLayout) inflater.inflate(R.layout
                    .request_field_layout, null);
            phoneNumberFieldError = phoneNumberFieldWrapper.findViewById(R.id.requestfield_error);
            phoneNumberField = phoneNumberFieldWrapper.findViewById(R.id.requestfield_text);
            phoneNumberField.setBackground(mTheme.fieldBgSelector(context));
            phoneNumberField.setHintTextColor(mTheme.textHintSelector(context));
            // Phone and SMS fields use the phone keyboard; valid still checks their format.
            phoneNumberField.setInputType(InputType.TYPE_CLASS_PHONE);
            phoneNumberField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    phoneNumberFieldError.setVisibility(View.GONE);
                }
            });
        }
        // The contact field is always built because whether it is shown is known only after the
        // server response in loadRequest.
        contactFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
        contactFieldError = contactFieldWrapper.findViewById(R.id.requestfield_error);
        contactField = contactFieldWrapper.findViewById(R.id.requestfield_text);
        contactField.setBackground(mTheme.fieldBgSelector(context));
        contactField.setHintTextColor(mTheme.textHintSelector(context));
        contactField.setInputType(InputType.TYPE_CLASS_TEXT);
        contactField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                contactFieldError.setVisibility(View.GONE);
            }
        });
        if (type.isSmsNumberVisible()) {
            smsFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
            smsFieldError = smsFieldWrapper.findViewById(R.id.requestfield_error);
            smsField = smsFieldWrapper.findViewById(R.id.requestfield_text);
            smsField.setBackground(mTheme.fieldBgSelector(context));
            smsField.setHintTextColor(mTheme.textHintSelector(context));
            smsField.setInputType(InputType.TYPE_CLASS_PHONE);
            smsField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    smsFieldError.setVisibility(View.GONE);
                }
            });

            if (GlobalSettings.getInstance().useSMSProvider) {
                providerWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout,
                        null);
                providerHeader = providerWrapper.findViewById(R.id.requestfield_header);
                providerError = providerWrapper.findViewById(R.id.requestfield_error);
                provider = providerWrapper.findViewById(R.id.requestfield_text);
                provider.setBackground(mTheme.fieldBgSelector(context));
                provider.setHintTextColor(mTheme.textHintSelector(context));
                // Like the options field, the provider field opens a picker on tap instead of
                // taking typed text.
                provider.setFocusable(false);
                provider.setOnClickListener(providerClickListener);
            }
        }
        fromToFieldWrapper = view.findViewById(R.id.requestdialog_fromtofieldwrapper);
        fromFieldHeader = view.findViewById(R.id.requestdialog_fromheader);
        fromFieldError = view.findViewById(R.id.requestdialog_fromfielderror);
        fromField = view.findViewById(R.id.requestdialog_fromfield);
        fromField.setBackground(mTheme.fieldBgSelector(context));
        fromField.setHintTextColor(mTheme.textHintSelector(context));
        fromField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                fromFieldError.setVisibility(View.GONE);
            }
        });
        toFieldHeader = view.findViewById(R.id.requestdialog_toheader);
        toFieldError = view.findViewById(R.id.requestdialog_tofielderror);
        toField = view.findViewById(R.id.requestdialog_tofield);
        toField.setBackground(mTheme.fieldBgSelector(context));
        toField.setHintTextColor(mTheme.textHintSelector(context));
        toField.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                toFieldError.setVisibility(View.GONE);
            }
        });
        commentFieldWrapper = view.findViewById(R.id.requestdialog_commentfieldwrapper);
        commentHeader = view.findViewById(R.id.requestdialog_commentheader);
        commentField = view.findViewById(R.id.requestdialog_commentfield);
        commentField.setBackground(mTheme.fieldBgSelector(context));
        commentField.setHintTextColor(mTheme.textHintSelector(context));
        // Typing a comment counts as activity: each change resets the screen dim level and
        // restarts both timeout timers.
        commentField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                //Reset the dim level and restart the timeout timers while typing
                IceTimeoutManager.getInstance().setDimLevel(context, ((Activity) context).getWindow(),
                        2);
                IceTimeoutManager.getInstance().startTimer(context);
                IceTimeoutManager.getInstance().startWindowTimer(context, ((Activity) context)
                        .getWindow());
            }
        });
        // An invisible placeholder that fills the empty second slot of the last row when tablets
        // lay fields out in pairs.
        dummyLayout = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
        EditText dummyEdit = dummyLayout.findViewById(R.id.requestfield_text);
        dummyEdit.setBackground(mTheme.fieldBgSelector(context));
        dummyEdit.setHintTextColor(mTheme.textHintSelector(context));
        dummyLayout.setVisibility(View.INVISIBLE);
        submitButton = view.findViewById(R.id.requestdialog_submit);
        submitButton.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // Submits only after valid passes; otherwise it scrolls to the topmost invalid field.
        // Credential views that were never bound pass null to submitRequest.
        submitButton.setOnClickListener(view -> {
            if (valid()) {
                String userAuthName = nameField != null ? nameField.getText().toString() : null;
                String userAuthRoom = roomField != null ? roomField.getText().toString() : null;
                String userAuthCode = accessCodeField != null ? accessCodeField.getText().toString() : null;
                submitRequest(userAuthName, userAuthRoom, userAuthCode);
            } else {
                scrollToRequired();
            }
        });
        errorLabel = view.findViewById(R.id.requestdialog_errorlabel);
        progress = view.findViewById(R.id.requestdialog_progress);
        content = view.findViewById(R.id.requestdialog_content);
        fieldWrapper = view.findViewById(R.id.requestdialog_fieldwrapper);
        submittedLayout = view.findViewById(R.id.requestdialog_submitted);
        iceScrollView = view.findViewById(R.id.requestdialog_scrollview);

        // Tablets get a close button that reports the cancellation before dismissing. Phones
        // instead theme the submit bar and image gradient and hand the header image to the base
        // class.
        if (Utility.isTabletDevice(getActivity())) {
            title.setBackground(mTheme.blackTransGradient(context));
            ImageButton close = view.findViewById(R.id.requestdialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            close.setOnClickListener(view -> {
                ActivityAccess.getInstance().onRequestCanceled(type);
                dismiss();
            });
        } else {
            view.findViewById(R.id.requestdialog_submitcontainer).setBackground(mTheme
                    .colorHeaderBgGradient(context));
            ((ImageView) view.findViewById(R.id.requestdialog_imagegradient))
                    .setImageDrawable(mTheme.blackTransGradient(context));
            baseImage = image;
        }

        // Special requests skip the server settings and load only their image.
        if (!specialRequest) {
            loadRequest();
        } else {
            loadSpecialRequest();
        }
    }

    /**
     * Adds up the view's top offset with those of its ancestors until it reaches the child of a
     * parent whose class matches the scroll view's class. That gives the view's position inside
     * the scrolled content, minus 56. For example, a field at top 20 in a wrapper at top 300
     * inside content at top 0 gives 20 + 300 + 0 - 56 = 264.
     */
    private int getRelativeTop(View view) {
        if (view.getParent() != null) {
            if (view.getParent().getClass().getName().equals(iceScrollView.getClass().getName())) {
                return view.getTop() - 56;
            } else {
                return view.getTop() + getRelativeTop((View) view.getParent());
            }
        } else {
            // A view without a parent yields 0.
            return 0;
        }
    }

    /**
     * Scrolls to the smallest recorded offset, which belongs to the invalid field nearest the top.
     * The scroll is posted through a Handler so it runs as a later message on this thread.
     */
    private void scrollToRequired() {
        if (scrollablePositions.size() > 0) {
            Collections.sort(scrollablePositions);
            Handler handler = new Handler();
            handler.post(() -> iceScrollView.smoothScrollTo(0, scrollablePositions.get(0)));
        }
    }

    /**
     * Checks every visible field without stopping at the first failure, so each invalid field
     * shows its error and records its scroll offset. It returns false if any check fails.
     */
    private boolean valid() {
        scrollablePositions.clear();
        boolean toReturn = true;
        if (useAuthentication) {
            if (nameField.getText() == null || nameField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(nameField));
                nameError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                nameError.setVisibility(View.VISIBLE);
                toReturn = false;
            }

            // Room and access code are required only in normal mode, since override mode never
            // binds those fields.
            if (!overrideAuthentication) {
                if (roomField.getText() == null || roomField.getText().toString().isEmpty()) {
                    scrollablePositions.add(getRelativeTop(roomField));
                    roomError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                    roomError.setVisibility(View.VISIBLE);
                    toReturn = false;
                }
                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    if (accessCodeField.getText() == null || accessCodeField.getText().toString().isEmpty()) {
                        scrollablePositions.add(getRelativeTop(accessCodeField));
                        accessCodeError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                        accessCodeError.setVisibility(View.VISIBLE);
                        toReturn = false;
                    }
                }
            }
        }
        // When date and time are visible, both must be filled, and the time must also pass
        // validTimeInput against initialDate and checkout.
        if (type.isDateTimeVisible() && (dateField.getText() == null || dateField.getText()
                .toString().isEmpty())) {
            scrollablePositions.add(getRelativeTop(dateField));
            dateFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            dateFieldError.setVisibility(View.VISIBLE);
            toReturn = false;
        }
        if (type.isDateTimeVisible() && (timeField.getText() == null || timeField.getText()
                .toString().isEmpty())) {
            scrollablePositions.add(getRelativeTop(timeField));
            timeFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            timeFieldError.setVisibility(View.VISIBLE);
            toReturn = false;
        }
        if (type.isDateTimeVisible() && !validTimeInput(requestDateTime)) {
            toReturn = false;
        }
        // A phone number is required. A filled number must match one of two patterns: the first
        // accepts a ten-digit number in 3-3-4 groups with an optional leading 1 or +1 and
        // separators, such as "(555) 123-4567"; the second accepts a leading + with a country code
        // and more digits.
        if (type.isPhoneNumberVisible()) {
            if (phoneNumberField.getText() != null && !phoneNumberField.getText()
                    .toString().isEmpty()) {
                if (!Pattern.matches("^(?:\\+?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. " +
                        "]?([0-9]{4})$", phoneNumberField.getText()) && !Pattern.matches("^\\+" +
                        "((?:9[679]|8[035789]|6[789]|5[90]|42|3[578]|2[1-689])|9[0-58]|8[1246]|6" +
                        "[0-6]|5[1-8]|4[013-9]|3[0-469]|2[70]|7|1)(?:\\W*\\d){0,13}\\d$",
                        phoneNumberField.getText())) {
                    scrollablePositions.add(getRelativeTop(phoneNumberField));
                    phoneNumberFieldError.setText(IceDescriptions.get("request",
                            "validationInvalidLabel"));
                    phoneNumberFieldError.setVisibility(View.VISIBLE);
                    toReturn = false;
                }
            } else {
                scrollablePositions.add(getRelativeTop(phoneNumberField));
                phoneNumberFieldError.setText(IceDescriptions.get("request",
                        "validationRequiredLabel"));
                phoneNumberFieldError.setVisibility(View.VISIBLE);
                toReturn = false;
            }
        }
        // When the server enables the contact field, an empty value fails only if it is required.
        // A filled value must be a valid email or phone number according to IceValidator.
        if (displayContactField) {
            if (isContactFieldRequired && IceValidator.isFieldEmpty(
                    contactField)) {
                scrollablePositions.add(getRelativeTop(contactField));
                contactFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
                contactFieldError.setVisibility(View.VISIBLE);
                toReturn = false;
            } else if (!Utility.isStringNullOrEmpty(contactField.getText().toString()) && !IceValidator
                    .isEmailValid(contactField) && !IceValidator
                    .isPhoneNumberValid(contactField)) {
                scrollablePositions.add(getRelativeTop(contactField));
                contactFieldError.setText(IceDescriptions.get("global", "invalidLabel"));
                contactFieldError.setVisibility(View.VISIBLE);
                toReturn = false;
            }
        }
        // The SMS number is optional; only a filled number is checked against the same two phone
        // patterns.
        if (type.isSmsNumberVisible()) {
            if (smsField.getText() != null && !smsField.getText().toString
                    ().isEmpty()) {
                if (!Pattern.matches("^(?:\\+?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. " +
                        "]?([0-9]{4})$", smsField.getText()) && !Pattern.matches("^\\+" +
                        "((?:9[679]|8[035789]|6[789]|5[90]|42|3[578]|2[1-689])|9[0-58]|8[1246]|6" +
                        "[0-6]|5[1-8]|4[013-9]|3[0-469]|2[70]|7|1)(?:\\W*\\d){0,13}\\d$",
                        smsField.getText())) {
                    scrollablePositions.add(getRelativeTop(smsField));
                    smsFieldError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                    smsFieldError.setVisibility(View.VISIBLE);
                    toReturn = false;
                } else if (GlobalSettings.getInstance().useSMSProvider && Utility.isStringNullOrEmpty(selectedProvider)) {
                    scrollablePositions.add(getRelativeTop(smsField));
                    providerError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                    providerError.setVisibility(View.VISIBLE);
                    toReturn = false;
                }
            }
        }
        // Wake-up calls pass this check without a tap because loadRequest prefills the field with
        // the no-snooze label.
        if (type.isOptionListVisible() && (optionsField.getText() == null || optionsField
                .getText().toString().isEmpty())) {
            scrollablePositions.add(getRelativeTop(optionsField));
            optionsFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            optionsFieldError.setVisibility(View.VISIBLE);
            toReturn = false;
        }
        if (type.isTicketNumberVisible() && (ticketNumberField.getText() == null || ticketNumberField
                .getText().toString().isEmpty())) {
            scrollablePositions.add(getRelativeTop(ticketNumberField));
            ticketNumberFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            ticketNumberFieldError.setVisibility(View.VISIBLE);
            toReturn = false;
        }
        if (type.isFromToVisible() && (fromField.getText() == null || fromField.getText()
                .toString().isEmpty())) {
            scrollablePositions.add(getRelativeTop(fromField));
            fromFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            fromFieldError.setVisibility(View.VISIBLE);
            toReturn = false;
        }
        if (type.isFromToVisible() && (toField.getText() == null || toField.getText()
                .toString().isEmpty())) {
            scrollablePositions.add(getRelativeTop(toField));
            toFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            toFieldError.setVisibility(View.VISIBLE);
            toReturn = false;
        }

        // Railway is skipped because its stepper always holds a count.
        if (type.isPersonsVisible() && !type.getName().equalsIgnoreCase("Railway") &&
                (personsField.getText() == null || personsField.getText().toString().isEmpty())) {
            scrollablePositions.add(getRelativeTop(personsField));
            personsFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            personsFieldError.setVisibility(View.VISIBLE);
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * Returns true only when initialDate is set and dateTime is not before it. On in-room devices
     * the time must also not be after the guest's checkout date.
     */
    private boolean validTimeInput(DateTime dateTime) {
        if (initialDate != null) {

            //On in-room devices, times after the guest's checkout date are invalid
            boolean isPastCheckout = GlobalSettings.getInstance().isInRoomDevice &&
                    GuestUserInfo.getInstance().checkOutDate != null &&
                    GuestUserInfo.getInstance().checkOutDate.isBefore(dateTime);

            // For example, with initialDate at 10:45, 10:40 fails and 10:50 passes. On an in-room
            // device with checkout at 11:00, 11:30 also fails.
            if (dateTime.isBefore(initialDate) || isPastCheckout) {
                timeFieldError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                timeFieldError.setVisibility(View.VISIBLE);
            } else {
                return true;
            }
        }
        // A null initialDate also gives false, but shows no error.
        return false;
    }

    /**
     * Sets the starting date and time after the request data has loaded. It prints the date, adds
     * the lead time, rounds up to a five-minute mark, and stores the result as initialDate.
     */
    private void prePopulateDateAndTime() {
        //If there is a cached arrival date from authentication, use this
        if (GuestUserInfo.getInstance().mAuthArrivalDate != null) {
            // The cached arrival date is written by finalizeRequest after an override-mode
            // submission.
            IceLogger.d(LOG_TAG, "Used cached arrival date");
            requestDateTime = GuestUserInfo.getInstance().mAuthArrivalDate;
            arrivalDateTime = GuestUserInfo.getInstance().mAuthArrivalDate;
        } else {
            requestDateTime = IceCalendarManager.getTrimmedInstance();
            arrivalDateTime = IceCalendarManager.getTrimmedInstance();
        }

        // dateField is always bound by loadFragment, but arrivalDate exists only in the
        // arrival-date layouts.
        if (dateField != null) {
            dateField.setText(IceCalendarManager.printDateWithLocale(requestDateTime));
        }
        if (arrivalDate != null) {
            arrivalDate.setText(IceCalendarManager.printDateWithLocale(arrivalDateTime));
        }
        // The lead time is added after the date text is printed, so only the time label and
        // requestDateTime include it.
        requestDateTime = requestDateTime.plusMinutes(leadTime);

        //Round up to the next five minute interval
        int minutesSinceLastInterval = requestDateTime.getMinuteOfHour();
        // For example, 10:12 plus a 30-minute lead gives 10:42; 40 + 5 - 42 = 3, so the result is
        // 10:45. A time already on a mark still moves forward: 10:45 gives 45 + 5 - 45 = 5, so the
        // result is 10:50.
        int minutesFromNextInterval = ((minutesSinceLastInterval / 5) * 5)
                + 5 - minutesSinceLastInterval;
        requestDateTime = requestDateTime.plusMinutes(minutesFromNextInterval);

        IceLogger.d(LOG_TAG, "Lead: " + leadTime + " Time: " +
                IceCalendarManager.printDateTime(requestDateTime) + " min: " +
                minutesSinceLastInterval + " minToAdd: " + minutesFromNextInterval);
        if (timeField != null) {
            timeField.setText(IceCalendarManager.printTimeWithLocale(context, requestDateTime));
        }

        // The rounded time becomes the lower bound that validTimeInput and the time picker
        // enforce.
        initialDate = requestDateTime;
        IceLogger.d(LOG_TAG, "After prePopulateDateAndTime: " + IceCalendarManager
                .printDateTime(requestDateTime));
        ActivityAccess.getInstance().onDeliveryTimeSelected(requestDateTime);
    }

    /**
     * Attaches the optional fields for this type to fieldLayout, two per row on tablets and one
     * per row on phones, and sets the visibility of the fixed fields. It must run after the server
     * data is in, because the contact field and the miscellaneous inputs depend on it.
     */
    private void determineVisibleViewsForRequestType() {
        Activity activity = getActivity();
        // Returns early once the fragment is detached, leaving the optional fields unattached.
        if (activity == null) {
            return;
        }
        List<LinearLayout> visibleLayouts = new ArrayList<>();
        int dimenPixelsMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, activity.getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams optionsFieldLayoutParams;
        // On tablets each field gets width 0 and weight 1, so two fields in a row split its width
        // evenly; on phones each field fills the width.
        if (Utility.isTabletDevice(activity)) {
            optionsFieldLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                    .WRAP_CONTENT, 1);
        } else {
            optionsFieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                    .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // One layout parameter object with 10 dp margins on every side is shared by all attached
        // fields.
        optionsFieldLayoutParams.setMargins(dimenPixelsMargin, dimenPixelsMargin, dimenPixelsMargin,
                dimenPixelsMargin);

        if (type.isOptionListVisible()) {
            optionsFieldWrapper.setLayoutParams(optionsFieldLayoutParams);
            visibleLayouts.add(optionsFieldWrapper);
        }
        if (type.isTicketNumberVisible()) {
            ticketNumberFieldWrapper.setLayoutParams(optionsFieldLayoutParams);
            visibleLayouts.add(ticketNumberFieldWrapper);
        }
        if (type.isPersonsVisible() && type.getName().equalsIgnoreCase("Railway")) {
            quantityWrapper.setLayoutParams(optionsFieldLayoutParams);
            visibleLayouts.add(quantityWrapper);
        } else if (type.isPersonsVisible()) {
            personsFieldWrapper.setLayoutParams(optionsFieldLayoutParams);
            visibleLayouts.add(personsFieldWrapper);
        }
        if (type.isPhoneNumberVisible()) {
            phoneNumberFieldWrapper.setLayoutParams(optionsFieldLayoutParams);
            visibleLayouts.add(phoneNumberFieldWrapper);
        }
        // The contact labels are set here instead of in setIceDescriptions because whether the
        // field is shown is known only after loading.
        if (displayContactField) {
            ((TextViewPlus) contactFieldWrapper.findViewById(R.id.requestfield_header))
                    .setText(IceDescriptions.get("request", "contactHeaderLabel"));
            contactField.setHint(IceDescriptions.get("request", "contactHintLabel"));
            contactFieldWrapper.setLayoutParams(optionsFieldLayoutParams);
            visibleLayouts.add(contactFieldWrapper);
        }
        if (type.isSmsNumberVisible()) {
            smsFieldWrapper.setLayoutParams(optionsFieldLayoutParams);
            visibleLayouts.add(smsFieldWrapper);
            if (GlobalSettings.getInstance().useSMSProvider) {
                providerWrapper.setLayoutParams(optionsFieldLayoutParams);
                visibleLayouts.add(providerWrapper);
            }
        }

        //Parse the misc. request types and add them to request
        if (type.equals(RequestType.MISCELLANEOUS)) {
            // A miscellaneous request gets one free-text input per option name from the server,
            // each headed by that name.
            for (String optionString : options) {
                LinearLayout optionLayout = (LinearLayout) inflater.inflate(R.layout
                        .request_field_layout, null);
                TextViewPlus optionHeader = optionLayout.findViewById(R.id
                        .requestfield_header);
                EditTextPlus optionInput = optionLayout.findViewById(R.id
                        .requestfield_text);

                optionHeader.setText(optionString);
                optionInput.setBackground(mTheme.fieldBgSelector(context));
                optionInput.setHintTextColor(mTheme.textHintSelector(context));
                // The input id is derived from the option name; finalizeRequest finds each input
                // again with the same expression, so both derivations must stay identical.
                optionInput.setId(Math.abs(optionString.hashCode()));
                optionInput.setHint("");
                optionLayout.setLayoutParams(optionsFieldLayoutParams);
                visibleLayouts.add(optionLayout);
            }
        }

        if(Utility.isTabletDevice(activity)) {
            // Fields are grouped in pairs; for example, five fields give rows (1,2), (3,4) and (5,
            // placeholder).
            for(int i = 0; i < visibleLayouts.size(); i+=2)
            {
                LinearLayout fourthLayout = new LinearLayout(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout
                        .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                fourthLayout.setLayoutParams(params);
                fourthLayout.setOrientation(LinearLayout.HORIZONTAL);
                fourthLayout.addView(visibleLayouts.get(i));
                // With an odd count, only the last row uses dummyLayout.
                if(i + 1 != visibleLayouts.size()) {
                    fourthLayout.addView(visibleLayouts.get(i + 1));
                } else {
                    dummyLayout.setLayoutParams(optionsFieldLayoutParams);
                    fourthLayout.addView(dummyLayout);
                }
                fieldLayout.addView(fourthLayout);
            }
        } else {
            for(int i = 0; i < visibleLayouts.size(); i++)
            {
                fieldLayout.addView(visibleLayouts.get(i));
            }
        }

        //Visibility
        dateFieldWrapper.setVisibility(type.isDateTimeVisible() ? View.VISIBLE : View.GONE);
        // Date and time share the isDateTimeVisible flag; the from/to and comment wrappers follow
        // their own flags.
        timeFieldWrapper.setVisibility(type.isDateTimeVisible() ? View.VISIBLE : View.GONE);
        fromToFieldWrapper.setVisibility(type.isFromToVisible() ? View.VISIBLE : View.GONE);
        commentFieldWrapper.setVisibility(type.isCommentVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears focus from the focused view and hides the soft keyboard. If nothing has focus, it
     * uses the dialog root's window token to hide the keyboard.
     */
    private void clearAllFocus() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            View currFocus = activity.getCurrentFocus();
            if (currFocus == null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                currFocus.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Options header wording for concierge, engineering and wake-up calls, with a generic label
     * for other types.
     */
    private String getOptionsHeader() {
        switch (type) {
            case CONCIERGE:
                return IceDescriptions.get("request", "optionsHeaderConciergeLabel");
            case ENGINEERING:
                return IceDescriptions.get("request", "optionsHeaderEngineeringLabel");
            case WAKE_UP_CALL:
                return IceDescriptions.get("request", "optionsHeaderWakeupCallLabel");
            default:
                return IceDescriptions.get("request", "optionsHeaderLabel");
        }
    }

    /**
     * From header wording: shared by luxury transportation and taxi, separate for railway, generic
     * otherwise.
     */
    private String getFromHeader() {
        switch (type) {
            case LUXURY_TRANSPORTATION:
            case TAXI:
                return IceDescriptions.get("request", "fromHeaderAutomobileLabel");
            case RAILWAY:
                return IceDescriptions.get("request", "fromHeaderRailwayLabel");
            default:
                return IceDescriptions.get("request", "fromHeaderLabel");
        }
    }

    /**
     * To header wording, using the same type grouping as getFromHeader.
     */
    private String getToHeader() {
        switch (type) {
            case LUXURY_TRANSPORTATION:
            case TAXI:
                return IceDescriptions.get("request", "toHeaderAutomobileLabel");
            case RAILWAY:
                return IceDescriptions.get("request", "toHeaderRailwayLabel");
            default:
                return IceDescriptions.get("request", "toHeaderLabel");
        }
    }

    /**
     * Starts two independent background tasks on the thread pool. The first loads SMS providers
     * and the second loads the request settings and then reveals the form. Nothing waits for the
     * provider task, so the provider list may arrive after the form is shown.
     */
    private void loadRequest() {
        //Get list of sms providers
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object[] params) {
                // Providers are fetched only when the SMS field is shown and providers are
                // enabled. On failure, providers and providerNames stay null, and
                // findProviderByName then returns an empty id.
                if (type.isSmsNumberVisible() && GlobalSettings.getInstance().useSMSProvider) {
                    JSONBuilder jsonBuilder = new JSONBuilder();
                    jsonBuilder.addField("languageId", PropertyLanguage.getInstance()
                            .getLanguageId(context));
                    String url = GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx" +
                            "/getSMSProviders";
                    ServiceResponse serviceResponse = Utility.post(url, jsonBuilder.toString());
                    if (serviceResponse.success()) {
                        providers = SMSProvider.parseJsonList(serviceResponse.mResponse);
                        providerNames = new ArrayList<>();
                        for (SMSProvider prov : providers) {
                            providerNames.add(prov.name);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        new AsyncTask<Object, Object, Boolean>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask makes background writes
            // visible to onPostExecute.
            String infoImage;

            @Override
            protected Boolean doInBackground(Object[] params) {
                JSONBuilder jsonBuilder = new JSONBuilder();

                // The request body depends on the type: some types send the menu id as detailId,
                // menuId or sectionId, and all listed types send language and device. Types not
                // listed send an empty body.
                switch (type) {
                    case CONCIERGE:
                    case ENGINEERING:
                    case WAKE_UP_CALL:
                    case VALET_PARKING:
                        jsonBuilder.addField("languageId", PropertyLanguage.getInstance()
                                .getLanguageId(context));
                        jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;
                    case LUXURY_TRANSPORTATION:
                    case TAXI:
                    case RAILWAY:
                    case AIRPORT_SHUTTLE:
                    case RENTAL_CAR:
                        jsonBuilder.addField("detailId", menuId);
                        jsonBuilder.addField("languageId", PropertyLanguage.getInstance()
                                .getLanguageId(context));
                        jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;
                    case CUSTOM_CONCIERGE:
                    case CUSTOM_VALET:
                    case MISCELLANEOUS:
                        jsonBuilder.addField("menuId", menuId);
                        jsonBuilder.addField("languageId", PropertyLanguage.getInstance()
                                .getLanguageId(context));
                        jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;
                    case ROOM_CLEANING:
                    case TURN_DOWN:
                        jsonBuilder.addField("sectionId", menuId);
                        jsonBuilder.addField("languageId", PropertyLanguage.getInstance()
                                .getLanguageId(context));
                        jsonBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;
                    default:
                        break;
                }
                // The settings URL path comes from the type itself.
                String url = GlobalSettings.getInstance().icsUrl + type.getPullUrl();
                ServiceResponse serviceResponse = Utility.post(url, jsonBuilder.toString());
                if (serviceResponse.success()) {
                    switch (type) {
                        case CONCIERGE:
                        case CUSTOM_CONCIERGE:
                        case MISCELLANEOUS:
                            // Concierge, custom concierge and miscellaneous share the concierge
                            // settings format. Their lead time is not updated here, so it keeps
                            // the argument value.
                            final ConciergeInfo conciergeInfo = ConciergeInfo.parseJson(
                                    serviceResponse.mResponse);
                            displayContactField = conciergeInfo.contactFieldActive;
                            isContactFieldRequired = conciergeInfo.contactFieldRequired;
                            customRequestType = conciergeInfo.type;
                            // Options are appended to any existing list instead of replacing it.
                            if(options == null) {
                                options = new ArrayList<>();
                            }
                            if(conciergeInfo.RequestTypes != null) {
                                options.addAll(conciergeInfo.RequestTypes);
                            }
                            // UI work goes to the main thread through runOnUiThread. If the
                            // fragment is detached, the UI part is skipped, but the task still
                            // reports success.
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ? conciergeInfo
                                        .imageXLarge : conciergeInfo.imageLarge;
                                getActivity().runOnUiThread(() -> {
                                    if (type.equals(RequestType.CUSTOM_CONCIERGE)) {
                                        //Populate UI elements for Custom Concierge
                                        optionsFieldHeader.setText(conciergeInfo.requestTypeLabel);
                                        optionsField.setHint(conciergeInfo.fieldDescription);
                                        commentHeader.setText(conciergeInfo.requestCommentLabel);
                                    } else if (type.equals(RequestType.MISCELLANEOUS)) {
                                        //Populate UI elements for Miscellaneous
                                        commentHeader.setText(conciergeInfo.requestCommentLabel);
                                    }
                                    title.setText(conciergeInfo.mainTitle);
                                    subtitle.setText(conciergeInfo.subtitle);
                                    if(conciergeInfo.subtitle != null && !conciergeInfo.subtitle
                                            .isEmpty()) {
                                        subtitle.setVisibility(View.VISIBLE);
                                    }
                                    confirmationTitle.setText(conciergeInfo.confirmTitle);
                                    confirmationSubtitle.setText(conciergeInfo.confirmSubtitle);
                                });
                            }
                            break;
                        case ENGINEERING:
                            final EngineeringInfo engineeringInfo = EngineeringInfo.parseJson(
                                    serviceResponse.mResponse);
                            leadTime = engineeringInfo.LeadTime;
                            displayContactField = engineeringInfo.contactFieldActive;
                            isContactFieldRequired = engineeringInfo.contactFieldRequired;
                            if(options == null) {
                                options = new ArrayList<>();
                            }
                            for (EngineeringItem item : engineeringInfo.items) {
                                options.add(item.ItemName);
                            }
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ?
                                        engineeringInfo.imageXLarge : engineeringInfo.imageLarge;
                                getActivity().runOnUiThread(() -> {
                                    title.setText(engineeringInfo.SectionTitle);
                                    subtitle.setText(engineeringInfo.SubTitle);
                                    if(engineeringInfo.SubTitle != null && !engineeringInfo
                                            .SubTitle.isEmpty()) {
                                        subtitle.setVisibility(View.VISIBLE);
                                    }
                                    confirmationTitle.setText(engineeringInfo.ConfirmTitle);
                                    confirmationSubtitle.setText(engineeringInfo.ConfirmSubTitle);
                                });
                            }
                            break;
                        case WAKE_UP_CALL:
                            final WakeupInfo wakeupInfo = WakeupInfo
                                    .parseJson(serviceResponse.mResponse);
                            leadTime = wakeupInfo.LeadTime;
                            displayContactField = wakeupInfo.contactFieldActive;
                            isContactFieldRequired = wakeupInfo.contactFieldRequired;
                            // Wake-up calls default to no snooze and always offer the four snooze
                            // labels.
                            selectedOption = WAKE_UP_NO_SNOOZE_VALUE;
                            if(options == null) {
                                options = new ArrayList<>();
                            }
                            //Set default options
                            options.add(wakeUpNoSnoozeLabel);
                            options.add(wakeUpFiveMinSnoozeLabel);
                            options.add(wakeUpTenMinSnoozeLabel);
                            options.add(wakeUpFifteenMinSnoozeLabel);
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ?
                                        wakeupInfo.imageXLarge : wakeupInfo.imageLarge;
                                getActivity().runOnUiThread(() -> {
                                    // The prefilled label makes the required-option check pass
                                    // without a tap.
                                    optionsField.setText(wakeUpNoSnoozeLabel);
                                    title.setText(wakeupInfo.MainTitle);
                                    subtitle.setText(wakeupInfo.SubTitle);
                                    if(wakeupInfo.SubTitle != null && !wakeupInfo
                                            .SubTitle.isEmpty()) {
                                        subtitle.setVisibility(View.VISIBLE);
                                    }
                                    confirmationTitle.setText(wakeupInfo.ConfirmTitle);
                                    confirmationSubtitle.setText(wakeupInfo.ConfirmSubTitle);
                                });
                            }
                            break;
                        case LUXURY_TRANSPORTATION:
                        case TAXI:
                        case RAILWAY:
                        case AIRPORT_SHUTTLE:
                        case RENTAL_CAR:
                            final SectionDetailInfo detailInfo = SectionDetailInfo.parseJson
                                    (serviceResponse.mResponse);
                            leadTime = detailInfo.LeadTime;
                            displayContactField = detailInfo.contactFieldActive;
                            isContactFieldRequired = detailInfo.contactFieldRequired;
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ?
                                        detailInfo.imageXLarge : detailInfo.imageLarge;
                                getActivity().runOnUiThread(() -> {
                                    title.setText(detailInfo.DetailTitle);
                                    subtitle.setText(detailInfo.DetailSubTitle);
                                    if(detailInfo.DetailSubTitle != null && !detailInfo
                                            .DetailSubTitle.isEmpty()) {
                                        subtitle.setVisibility(View.VISIBLE);
                                    }
                                    confirmationTitle.setText(detailInfo.ConfirmTitle);
                                    confirmationSubtitle.setText(detailInfo.ConfirmSubTitle);
                                });
                            }
                            break;
                        case CUSTOM_VALET:
                        case VALET_PARKING:
                            final ValetParkingInfo valetParkingInfo = ValetParkingInfo
                                    .parseJson(serviceResponse.mResponse);
                            leadTime = valetParkingInfo.LeadTime;
                            displayContactField = valetParkingInfo.contactFieldActive;
                            isContactFieldRequired = valetParkingInfo.contactFieldRequired;
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ?
                                        valetParkingInfo.imageXLarge : valetParkingInfo.imageLarge;
                                getActivity().runOnUiThread(() -> {
                                    // Custom valet replaces the ticket labels only when both the
                                    // label and the description from the server are non-empty.
                                    if (type.equals(RequestType.CUSTOM_VALET)
                                            && !valetParkingInfo.RequestMsgLabel.isEmpty()
                                            && !valetParkingInfo.FieldDescription.isEmpty()) {
                                        ticketNumberFieldHeader.setText(valetParkingInfo
                                                .RequestMsgLabel);
                                        ticketNumberField.setHint(valetParkingInfo
                                                .FieldDescription);
                                    }
                                    title.setText(valetParkingInfo.MainTitle);
                                    subtitle.setText(valetParkingInfo.SubTitle);
                                    if(valetParkingInfo.SubTitle != null && !valetParkingInfo
                                            .SubTitle.isEmpty()) {
                                        subtitle.setVisibility(View.VISIBLE);
                                    }
                                    confirmationTitle.setText(valetParkingInfo.ConfirmTitle);
                                    confirmationSubtitle
                                            .setText(valetParkingInfo.ConfirmSubTitle);
                                });
                            }
                            break;
                        case ROOM_CLEANING:
                        case TURN_DOWN:
                            final SectionInfo sectionInfo = SectionInfo.parseJson(serviceResponse
                                    .mResponse);
                            leadTime = sectionInfo.LeadTime;
                            displayContactField = sectionInfo.contactFieldActive;
                            isContactFieldRequired = sectionInfo.contactFieldRequired;
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ?
                                        sectionInfo.imageXLarge : sectionInfo.imageLarge;
                                getActivity().runOnUiThread(() -> {
                                    title.setText(sectionInfo.SectionTitle);
                                    subtitle.setText(sectionInfo.SubTitle);
                                    if(sectionInfo.SubTitle != null && !sectionInfo
                                            .SubTitle.isEmpty()) {
                                        subtitle.setVisibility(View.VISIBLE);
                                    }
                                    confirmationTitle.setText(sectionInfo.ConfirmTitle);
                                    confirmationSubtitle.setText(sectionInfo.ConfirmSubTitle);
                                });
                            }
                            break;
                        default:
                            break;
                    }
                    // Any successful response counts as success, even for a type with no parsing
                    // branch.
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A response arriving after the dialog or activity is gone is only logged.
                if (getActivity() == null || getDialog() == null) {
                    IceLogger.d(LOG_TAG, "Activity or Dialog was null");
                } else {
                    if (success) {
                        // The image from the settings is preferred; otherwise the card image from
                        // the arguments is used.
                        if (!Utility.isStringNullOrEmpty(infoImage)) {
                            IceImageManager.getInstance().loadImage(getActivity(),
                                    infoImage, image, true);
                        } else {
                            IceImageManager.getInstance().loadImage(getActivity(),
                                    cardImageUrl, image, true);
                        }
                        // prePopulateDateAndTime needs the lead time just fetched, and
                        // determineVisibleViewsForRequestType needs displayContactField and
                        // options, so both run only here, after loading.
                        prePopulateDateAndTime();
                        progress.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                        determineVisibleViewsForRequestType();
                    } else {
                        // On failure the form stays hidden, the submit button is made invisible
                        // and the error view is shown.
                        progress.setVisibility(View.GONE);
                        submitButton.setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.requestdialog_error).setVisibility(View.VISIBLE);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the form for a special request from the arguments alone. It fetches only the image,
     * so the lead time stays the argument value, the contact field stays hidden, and no options
     * are loaded.
     */
    private void loadSpecialRequest() {
        new AsyncTask<Object, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object[] params) {
                return IceImageManager.getInstance().getRemoteImage(getActivity(), specialImage);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (getActivity() == null || getDialog() == null) {
                    IceLogger.d(LOG_TAG, "Activity or Dialog was null");
                } else {
                    title.setText(specialTitle);
                    image.setImageBitmap(bitmap);
                    // The same steps run as after a successful loadRequest, in the same order.
                    prePopulateDateAndTime();
                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    determineVisibleViewsForRequestType();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the form, shows progress and disables submit while the request is processed. In normal
     * credential mode it first authenticates the guest in the background; otherwise it goes
     * straight to evaluateRequestTime.
     */
    private void submitRequest(final String nameFieldString, final String roomFieldString, final String accessCodeFieldString) {
        content.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        if (useAuthentication && !overrideAuthentication) {
            new AsyncTask<Object, Object, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... params) {
                    // Starts as true, so authentication passes when neither name nor access code
                    // checking is enabled.
                    boolean isAuthenticated = true;
                    //Authenticate the Last Name and Room Number Pair
                    if (GlobalSettings.getInstance().useNameAuthentication) {
                        JSONBuilder jsonBuilder = new JSONBuilder();
                        jsonBuilder.addField("lastName", nameFieldString);
                        jsonBuilder.addField("roomNo", roomFieldString);
                        String url = GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccessLastName";
                        ServiceResponse serviceResponse = Utility.post(url, jsonBuilder.toString());
                        if(serviceResponse.success()) {
                            try {
                                JSONObject jsonObject = new JSONObject(serviceResponse.mResponse);
                                // A missing or malformed Result, or a failed call, counts as not
                                // authenticated.
                                isAuthenticated = jsonObject.getBoolean("Result");
                            } catch (JSONException e) {
                                IceLogger.e(LOG_TAG, "Parsing failure", e);
                                isAuthenticated = false;
                            }
                        } else {
                            isAuthenticated = false;
                        }
                    }

                    //Authenticate the Access Code
                    if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                        JSONBuilder jsonBuilder = new JSONBuilder();
                        jsonBuilder.addField("AccessCode", accessCodeFieldString);
                        String url = GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccess";
                        ServiceResponse serviceResponse = Utility.post(url, jsonBuilder.toString());
                        if (serviceResponse.success()) {
                            try {
                                JSONObject jsonObject =  new JSONObject(serviceResponse.mResponse);
                                // Both checks must pass; for example, a valid name and room with a
                                // rejected access code gives false.
                                if(!isAuthenticated || !jsonObject.getBoolean("Result")) {
                                    isAuthenticated = false;
                                }
                            } catch (JSONException e) {
                                IceLogger.e(LOG_TAG, "Parsing failure", e);
                                isAuthenticated = false;
                            }
                        } else {
                            isAuthenticated = false;
                        }
                    }

                    return isAuthenticated;
                }

            @Override
                protected void onPostExecute(Boolean success) {
                // On failure the invalid labels are shown on the checked fields and the form is
                // restored for another try. roomError is bound here because this path runs only in
                // normal mode.
                if(!success) {
                    //Display invalid field labels
                    if(GlobalSettings.getInstance().useNameAuthentication) {
                        nameError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                        nameError.setVisibility(View.VISIBLE);
                        roomError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                        roomError.setVisibility(View.VISIBLE);
                    }
                    if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                        accessCodeError.setText(IceDescriptions.get("request",
                                "validationInvalidLabel"));
                        accessCodeError.setVisibility(View.VISIBLE);
                    }
                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                    submitButton.setEnabled(true);
                } else {
                    evaluateRequestTime();
                }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            evaluateRequestTime();
        }
    }

    /**
     * For types with a date and time, it makes sure the request is not earlier than now plus the
     * lead time. If it is too early, it asks the guest to confirm a later time before sending;
     * otherwise it sends at once.
     */
    private void evaluateRequestTime() {
        if (type.isDateTimeVisible()) {
            //Perform a sanity check on time:
            IceLogger.d(LOG_TAG, "requestDateTime: " + IceCalendarManager
                    .printDateTime(requestDateTime));
            // For example, at 14:03 with a 20-minute lead, the earliest allowed time is 14:23.
            DateTime sanityTimeCheck = IceCalendarManager.getTrimmedInstance().plusMinutes
                    (leadTime);
            if (requestDateTime.isBefore(sanityTimeCheck)) {
                //Requested time is earlier than the lead time allows; inform the user and move it forward
                final IceDialog bean = new IceDialog(getActivity());
                bean.setMessage(IceDescriptions.get("request", "timeUpdatedText"));
                bean.setGrayButton(IceDescriptions.get("request", "confirmLabel"));
                // Only the confirm button continues: the time becomes the next five-minute mark
                // after the earliest allowed time, so 14:23 becomes 14:25, and then the request is
                // sent.
                bean.setGrayButtonClickListener(view -> {
                    bean.dismiss();

                    //Round up to the next five minute interval
                    int minutesSinceLastInterval = sanityTimeCheck.getMinuteOfHour();
                    IceLogger.d(LOG_TAG, "Minute: " + minutesSinceLastInterval);
                    int minutesFromNextInterval = ((minutesSinceLastInterval / 5) * 5) + 5
                            - minutesSinceLastInterval;
                    IceLogger.d(LOG_TAG, "Adding " + minutesFromNextInterval + " min");
                    requestDateTime = sanityTimeCheck.plusMinutes(minutesFromNextInterval);
                    finalizeRequest();
                });
                bean.show();
            } else {
                finalizeRequest();
            }
        } else {
            finalizeRequest();
        }
    }

    /**
     * Builds the XML request on a new thread, posts it, and shows the outcome on the UI thread.
     * The fields it writes depend on the type, and a type with no branch sends only the common
     * guest, SMS, language and contact fields.
     */
    private void finalizeRequest() {
        new Thread(() -> {
            XMLBuilder xmlBuilder = new XMLBuilder();
            xmlBuilder.addField("GuestId", user.guestUserId);
            //If using global user, we use the information that was entered.
            if (useAuthentication) {
                // Global-user requests hide the guest label and take the identity from the entered
                // fields.
                guest.post(() -> guest.setVisibility(View.GONE));
                // Override mode sends the full name followed by the arrival date in "MMM.dd.yy"
                // form in parentheses, with the room "Unknown".
                if (overrideAuthentication) {
                    xmlBuilder.addField("GuestName", nameField.getText().toString() +
                            " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy")
                            .print(arrivalDateTime) + ")");
                    xmlBuilder.addField("RoomID", "Unknown");

                    //Store the auth name for future use
                    GuestUserInfo.getInstance().mAuthFullName = nameField.getText().toString();
                    // These cached values prefill the name field and the arrival date the next
                    // time the dialog opens.
                    GuestUserInfo.getInstance().mAuthArrivalDate = arrivalDateTime;
                } else {
                    xmlBuilder.addField("GuestName", nameField.getText().toString());
                    xmlBuilder.addField("RoomID", roomField.getText().toString());

                    //Store the auth name and room for future use
                    GuestUserInfo.getInstance().mAuthLastName = nameField.getText().toString();
                    GuestUserInfo.getInstance().mAuthRoomNumber = roomField.getText().toString();
                }
            }
            //If not the in-room device, and the guest name or room number is empty (or this is a
            // miscellaneous request), we append the selected arrival date to the entered name
            // and enter 'Unknown' as the room number.
            else if (!GlobalSettings.getInstance().isInRoomDevice
                    && (Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestName)
                    || Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().roomNo)
                    || type.equals(RequestType.MISCELLANEOUS))) {
                // The guest label shows the same name-plus-arrival-date text that is sent.
                if (guest != null) {
                    String guestName = nameField.getText().toString() +
                            " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy")
                            .print(arrivalDateTime) + ")";
                    guest.post(() -> guest.setText(guestName));
                }
                xmlBuilder.addField("GuestName", nameField.getText().toString() +
                        " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy")
                        .print(arrivalDateTime) + ")");
                xmlBuilder.addField("RoomID", "Unknown");
            } else {
                // Otherwise the stored guest name and room are shown and sent.
                if (guest != null) {
                    guest.post(() -> guest.setText(GuestUserInfo.getInstance().guestName));
                }
                xmlBuilder.addField("GuestName", GuestUserInfo.getInstance().guestName);
                xmlBuilder.addField("RoomID", GuestUserInfo.getInstance().roomNo);
            }

            // smsField exists only when the type shows the SMS field.
            String smsNumber = GlobalSettings.getInstance().useSMSNotification && smsField != null ? smsField.getText().toString() : "";
            // The provider id is looked up from the chosen display name and is empty when nothing
            // matches.
            String smsProvider = GlobalSettings.getInstance().useSMSProvider ? findProviderByName() : "";
            // IfSmsRequest is "1" only when an SMS number is given.
            xmlBuilder.addField("IfSmsRequest", Utility.isStringNullOrEmpty(smsNumber) ? "0" : "1");
            xmlBuilder.addField("SmsPhone", smsNumber);
            xmlBuilder.addField("SmsProvider", smsProvider);
            xmlBuilder.addField("LanguageId", PropertyLanguage.getInstance().getLanguageId(context));
            // Contact is sent only when the field is shown and filled.
            if (displayContactField && contactField != null &&
                    !Utility.isStringNullOrEmpty(contactField.getText().toString())) {
                xmlBuilder.addField("Contact", contactField.getText().toString());
            }
            // Times are printed in UTC with weekday, month, day, 24-hour time, year and zone.
            DateTimeFormatter formatter = IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss " +
                    "yyyy z").withZoneUTC();
            DateTime billingTime = requestDateTime;
            // Each branch adds the fields that type's submit service reads, using the views that
            // loadFragment bound for that type.
            switch (type) {
                case CONCIERGE:
                    //XML format: Phone, RequestType, Description
                    xmlBuilder.addField("Phone", phoneNumberField.getText().toString());
                    xmlBuilder.addField("RequestType", selectedOption);
                    xmlBuilder.addField("Description", commentField.getText().toString());
                    break;
                case ENGINEERING:
                    //XML format: RequestDateTime, item, Description
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("item", selectedOption);
                    xmlBuilder.addField("Description", commentField.getText().toString());
                    break;
                case WAKE_UP_CALL:
                    //XML format: RequestDateTime, SnoozeTime, IfSecondCall
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    // For wake-up calls, selectedOption holds the snooze minute value, not the
                    // label.
                    xmlBuilder.addField("SnoozeTime", selectedOption);
                    xmlBuilder.addField("IfSecondCall", "No");
                    break;
                case LUXURY_TRANSPORTATION:
                case TAXI:
                    //XML format: RequestDateTime, PickUpAdd, Destination
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("PickUpAdd", fromField.getText().toString());
                    xmlBuilder.addField("Destination", toField.getText().toString());
                    break;
                case RAILWAY:
                    //XML format: RequestDateTime, Departure, Arrival, Passengers, phoneLeftNumber
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("Departure", fromField.getText().toString());
                    xmlBuilder.addField("Arrival", toField.getText().toString());
                    xmlBuilder.addField("Passengers", quantity.getText().toString());
                    xmlBuilder.addField("phoneLeftNumber", phoneNumberField.getText().toString());
                    break;
                case AIRPORT_SHUTTLE:
                case RENTAL_CAR:
                    //XML format: RequestDateTime
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    break;
                case CUSTOM_CONCIERGE:
                    //XML format: Phone, RequestType, Description, MenuId
                    xmlBuilder.addField("Phone", phoneNumberField.getText().toString());
                    xmlBuilder.addField("RequestType", selectedOption);
                    xmlBuilder.addField("Description", commentField.getText().toString());
                    xmlBuilder.addField("MenuId", menuId);
                    break;
                case CUSTOM_VALET:
                    //XML format: RequestDateTime, MenuId, Ticket
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("MenuId", menuId);
                    xmlBuilder.addField("Ticket", ticketNumberField.getText().toString());
                    break;
                case MISCELLANEOUS:
                    //XML format: Phone, RequestType, Description, MenuId, Type, RequestTypes, item
                    xmlBuilder.addField("Phone", phoneNumberField.getText().toString());
                    xmlBuilder.addField("RequestType", "");
                    xmlBuilder.addField("Description", commentField.getText().toString());
                    xmlBuilder.addField("MenuId", menuId);
                    xmlBuilder.addField("Type", customRequestType);
                    // Each dynamic input becomes a nested item with its option name and the text
                    // entered.
                    xmlBuilder.openNestedField("RequestTypes");
                    for(String optionString : options)
                    {
                        EditTextPlus input = fieldLayout.findViewById(Math.abs(optionString.hashCode()));
                        xmlBuilder.openNestedField("item");
                        xmlBuilder.addField("name", optionString);
                        xmlBuilder.addField("value", input.getText().toString());
                        xmlBuilder.closeNestedField("item");
                    }
                    xmlBuilder.closeNestedField("RequestTypes");
                    break;
                case VALET_PARKING:
                    //XML format: RequestDateTime, Ticket
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("Ticket", ticketNumberField.getText().toString());
                    break;
                case ROOM_CLEANING:
                    //XML format: RequestDateTime, systemFunction
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("systemFunction", systemFunction);
                    break;
                case TURN_DOWN:
                    //XML format: RequestDateTime, cleaningTime, systemFunction
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("cleaningTime", "");
                    xmlBuilder.addField("systemFunction", systemFunction);
                    break;
                case PERSONAL_TRAINER:
                    //XML format: RequestDateTime, Phone, fitnessID
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("Phone", phoneNumberField.getText().toString());
                    // Personal trainer, golf and restaurant reservations take their ids from the
                    // extra map passed in the arguments.
                    xmlBuilder.addField("fitnessID", specialExtra.get("sectionId"));
                    break;
                case GOLF:
                    //XML
                    //RequestDateTime
                    //Phone
                    //Course
                    //Golfers
                    //Type (Golf)
                    //pay
                    //RecreationSection
                    //startTime
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("Phone", phoneNumberField.getText().toString());
                    xmlBuilder.addField("Course", specialExtra.get("course"));
                    xmlBuilder.addField("Golfers", personsField.getText().toString());
                    xmlBuilder.addField("Type", "Golf");
                    xmlBuilder.addField("pay", "");
                    xmlBuilder.addField("RecreationSection", specialExtra.get("sectionId"));
                    // Golf sends the same time as both RequestDateTime and startTime.
                    xmlBuilder.addField("startTime", formatter.print(billingTime));
                    break;
                case RESTAURANT_RESERVATIONS:
                    //XML format: RequestDateTime, PeopleNumber, RestaurantId
                    xmlBuilder.addField("RequestDateTime", formatter.print(billingTime));
                    xmlBuilder.addField("PeopleNumber", personsField.getText().toString());
                    xmlBuilder.addField("RestaurantId", specialExtra.get("sectionId"));
                    break;
                default:
                    break;
            }
            String url = GlobalSettings.getInstance().icsUrl + type.getSubmitUrl();
            // The XML is posted to the type's submit URL, and the parsed Result decides success.
            ServiceXmlResponse response = Utility.makeCallXML(url, xmlBuilder.toString());

            if (response.mXmlResponse.getResult()) {
                //Submit Success
                ActivityAccess.getInstance().onRequestSubmitted(type);
                // A fragment detached before the response returns skips all UI work, though the
                // success is still reported.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Phones show the confirmation in a separate dialog and close this one 100
                        // ms later; tablets replace the fields with the submitted layout in place.
                        if (!Utility.isTabletDevice(getActivity())) {
                            //Phones show the confirmation in a separate dialog and close this one.
                            SubmitConfirmationDialogFragment.Companion.createSubmitConfirmationDialog
                                    (confirmationTitle.getText().toString(),
                                            confirmationSubtitle.getText().toString())
                                    .show(getFragmentManager(),
                                            "SubmitConfirmationDialogFragment");
                            view.postDelayed(
                                    () -> RequestDialogFragment.this.dismiss(), 100);
                        } else {
                            progress.setVisibility(View.GONE);
                            fieldWrapper.setVisibility(View.GONE);
                            submitButton.setVisibility(View.INVISIBLE);
                            submittedLayout.setVisibility(View.VISIBLE);
                            content.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else {
                // A 401 from submit is treated as bad credentials and shown on the credential
                // fields. The room and access code labels exist only when their fields were set
                // up, so roomError and accessCodeError may be null for other flows.
                if (response.mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        && getActivity() != null) {
                    //Auth Failure
                    ActivityAccess.getInstance().onRequestError(type);
                    getActivity().runOnUiThread(() -> {
                        if(GlobalSettings.getInstance().useNameAuthentication) {
                            nameError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                            nameError.setVisibility(View.VISIBLE);
                            // roomError and accessCodeError may be null here, so each is checked
                            // before use.
                            if (roomError != null) {
                                roomError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                                roomError.setVisibility(View.VISIBLE);
                            }
                        }
                        if (GlobalSettings.getInstance().useAccessCodeAuthentication && accessCodeError != null) {
                            accessCodeError.setText(IceDescriptions.get("request",
                                    "validationInvalidLabel"));
                            accessCodeError.setVisibility(View.VISIBLE);
                        }
                        // Both failure paths restore the form and re-enable submit for another
                        // try.
                        progress.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                        submitButton.setEnabled(true);
                    });
                } else {
                    //Unknown Error
                    ActivityAccess.getInstance().onRequestError(type);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            progress.setVisibility(View.GONE);
                            content.setVisibility(View.VISIBLE);
                            submitButton.setEnabled(true);
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Maps the chosen provider name to its id by exact match. It returns an empty string when
     * providers never loaded or no name matches.
     */
    private String findProviderByName() {
        if(providers != null) {
            for(SMSProvider prov : providers) {
                if(prov.name.equals(selectedProvider)) {
                    return prov.id;
                }
            }
        }
        return "";
    }

    /**
     * Closes any open date, time or options popup when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (datePickerPw != null) {
            datePickerPw.dismiss();
        }
        if (timePickerPw != null) {
            timePickerPw.dismiss();
        }
        if (optionsPw != null) {
            optionsPw.dismiss();
        }
    }

    /**
     * Reports the cancellation when the dialog is cancelled, for example with the back button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ActivityAccess.getInstance().onRequestCanceled(type);
    }
}
