/*
 * Shows the shared cart (StoreIceActivity.CART) as a dialog form, checks the guest's input and
 * submits the order. loadFragment builds the form from the global settings and the store type, and
 * populateBreakdown fills in the items and charges; a cart listener keeps both up to date until
 * the order completes. On submit, valid() checks each visible field and records the scroll offset
 * of each one that fails. submitOrder then takes one of two routes: in-house guests are first
 * checked remotely and go through evaluateTime and finalizeRequest, while everyone else is
 * submitted straight from a background task. The selected date and time, the provider lists and
 * orderComplete are fragment fields shared by the popup listeners, the validation code and
 * background threads; setIceDescriptions reads views that only loadFragment assigns.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.tornelia.android.widget.ActiveLinearLayout;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.adapters.StoreOrderItemListAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.SMSProvider;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.DayOfWeek;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each optional view is assigned only when the setting or store type that shows it is on, and
 * every later use repeats the same guard, so these fields are null whenever their feature is off.
 */
public class StoreOrderDialogFragment extends BaseIceDialogFragment
{
	/**
	 * Log tag passed to IceLogger.d by the date-time and cache-expiry messages.
	 */
	public static final String TAG = "StoreOrderDialogFragment";
	/**
	 * Starting and minimum value of the serves counter; the plus and minus buttons and valid()
	 * treat this value as "no serves chosen yet".
	 */
	private static final int NO_SERVES = 0;

	/**
	 * Scroll positions of the fields that failed validation.
	 */
	private ArrayList<Integer> scrollablePositions = new ArrayList<>();
	/**
	 * Chosen delivery date and time. It starts from the cart's orderDateTime, is replaced by the
	 * date and time popups, and is moved forward by evaluateTime. While it is null, the time field
	 * opens the date picker instead.
	 */
	private DateTime selectedDateTime;
	/**
	 * Copied from GlobalSettings.isGlobalUser in onCreate. When it is false the credentials block
	 * is hidden and nameField, roomField and the access-code views are never looked up.
	 */
	private boolean useAuthentication;
	/**
	 * Read from the fragment arguments and false when none are given. It swaps last name, room and
	 * access code for full name plus arrival date, and routes submitOrder to the direct submission
	 * instead of the remote credential check.
	 */
	private boolean overrideAuthentication;
	/**
	 * Written from background threads by the submit tasks. Once it is true, the cart listener
	 * stops touching the layout, and both the close button and the submit path clear the cart and
	 * finish the activity.
	 */
	public  boolean orderComplete;
	/**
	 * Arrival date for guests who log in with a full name. It defaults in prePopulateDateAndTime
	 * and is written back to GuestUserInfo after a successful direct submission.
	 */
	private DateTime selectedArrivalDate;

	// SMS Sending
	private List<SMSProvider> providers;
	/**
	 * Display names in the same order as providers. Both lists stay null until loadProviders gets
	 * a successful response.
	 */
	private List<String> providerNames;
	/**
	 * Name of the provider chosen in the popup. valid() requires it when a usable SMS number is
	 * entered, and findProviderByName turns it into the provider id that gets submitted.
	 */
	private String selectedProvider;

	// Android UI Elements
	private LinearLayout locationWrapper;
	private TextViewPlus locationHeader;
	private TextViewPlus location;
	private ImageView locationIcon;
	private LinearLayout smsWrapper;
	private TextViewPlus smsError;
	private EditTextPlus smsField;
	private LinearLayout smsProviderWrapper;
	private  TextViewPlus smsProviderError;
	private  EditTextPlus smsProviderField;
	private TextViewPlus orderTitle;
	private TextViewPlus nameHeader;
	private TextViewPlus nameError;
	private EditTextPlus nameField;
	private TextViewPlus arrivalDateHeader;
	private TextViewPlus arrivalDateError;
	private TextViewPlus roomHeader;
	private TextViewPlus roomError;
	private EditTextPlus roomField;
	private TextViewPlus accessCodeHeader;
	private TextViewPlus accessCodeError;
	private EditTextPlus accessCodeField;
	private LinearLayout guestPhoneWrapper;
	private TextViewPlus guestPhoneError;
	private EditTextPlus guestPhoneField;
	private ButtonPlus submit;
	private LinearLayout dummyLayout; // Filler to stretch request fields in grid layout
	private TextViewPlus dateHeader;
	private TextViewPlus date;
	private TextViewPlus dateError;
	private LinearLayout arrivalDateBg;
	private TextViewPlus arrivalDate;
	private TextViewPlus timeHeader;
	private TextViewPlus time;
	private TextViewPlus servesHeader;
	private TextViewPlus serves;
	private TextViewPlus servesError;
	private TextViewPlus timeError;
	/**
	 * Kept as a field because the plus button's listener re-enables it once the count leaves zero.
	 */
	private com.tornelia.android.widget.ActiveLinearLayout minusQuantity;
	private TextViewPlus cancellationHeader;

	// Popups
	private PopupWindow timePickerPw;
	/**
	 * Kept as a field so the date-changed lambda can dismiss the popup created by the same click.
	 */
	private PopupWindow datePickerPw;

	// Cart changed listener
	private IceStoreCartManager.OnItemsChangedListener onCartChangedListener = new IceStoreCartManager.OnItemsChangedListener()
	{
		// Called by the cart whenever an item is added or removed while this fragment is
		// registered (between loadFragment and onDestroyView).
		@Override
		public void onItemsChanged(StoreItem item, boolean added, boolean removed)
		{
			// After a successful order the confirmation layout must stay on screen, so later cart
			// changes, such as clearing it, are ignored.
			if (!orderComplete)
			{
				// An empty cart swaps the whole form for the empty-order text; otherwise the item
				// list and charges are rebuilt from the cart's current contents.
				if (StoreIceActivity.CART.getItemCount() == 0)
				{
					content.setVisibility(View.GONE);
					empty.setVisibility(View.VISIBLE);
				}
				else
				{
					populateBreakdown();
					breakdown.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private  LinearLayout fieldLayout;
	private  ScrollView storeOrderScrollView;

	private ButtonPlus viewTermsButton;
	private ListView itemsList;
	private TextViewPlus totalLabel;
	private TextViewPlus total;
	private LinearLayout breakdown;
	private LinearLayout dropShadowLayout;
	private LinearLayout extraChargesLayout;
	private LinearLayout gratuityLayout;
	private TextViewPlus gratuityLabel;
	private TextViewPlus gratuity;
	private LinearLayout taxLayout;
	private TextViewPlus taxLabel;
	private TextViewPlus tax;
	private LinearLayout serviceFeeLayout;
	private TextViewPlus serviceFeeLabel;
	private TextViewPlus serviceFee;
	private LinearLayout content;
	private LinearLayout innerContent;
	private TextViewPlus confirmation;
	private TextViewPlus empty;
	private ProgressBar progress;

	// Spinner popup methods
	private View.OnClickListener smsProviderClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Builds a fresh popup on every click, so no picker state carries over between
			// openings apart from the field's current text.
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);

			// Popup size comes from integer resources in dp and is converted to pixels; on a
			// screen with density 2.0, a width of 300 becomes 600 pixels.
			int optionPopupWidth = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
			int optionPopupHeight = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
			int pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupWidth, getActivity().getResources().getDisplayMetrics());
			int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupHeight, getActivity().getResources().getDisplayMetrics());

			// The last argument makes the popup focusable, so it takes input until it is
			// dismissed.
			final PopupWindow popupWindow = new PopupWindow(popupView, pixelWidth, pixelHeight, true);

			OptionsPicker optionsPicker = (OptionsPicker) popupView.findViewById(R.id.optionspicker_picker);
			// The field stays disabled until loadProviders has filled the lists, and a disabled
			// view delivers no clicks, so providerNames is set by the time this runs. The current
			// field text goes to the adapter, and the selected position it reports seeds the
			// picker.
			OptionsListAdapter optionsAdapter = new OptionsListAdapter(getActivity(), providerNames, smsProviderField.getText().toString());
			optionsPicker.setListAdapter(optionsAdapter, optionsAdapter.getSelectedPosition());
			// Choosing an option stores the name for validation and submission, shows it in the
			// field, clears the error and closes the popup.
			optionsPicker.setOnOptionSelectedListenerListener(selectedOption -> {
				selectedProvider = selectedOption;
				smsProviderField.setText(selectedOption);
				smsProviderError.setVisibility(View.GONE);
				smsProviderField.setActivated(false);
				popupWindow.dismiss();
			});
			popupWindow.setClippingEnabled(false);
			popupWindow.showAtLocation(smsProviderField, Gravity.CENTER, 0, 0);
			// Runs on every dismissal, including an outside tap with no choice made, so the field
			// never stays in its activated state.
			popupWindow.setOnDismissListener(() -> {
				smsProviderError.setVisibility(View.GONE);
				smsProviderField.setActivated(false);
			});
			smsProviderError.setVisibility(View.GONE);
		}
	};

	// Date picker popup methods
	private View.OnClickListener dateFieldClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Like the provider popup, the date popup is rebuilt on each click at a size taken
			// from dp resources.
			View popupView = inflater.inflate(R.layout.date_picker_popup_layout, null, false);

			int optionPopupWidth = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
			int optionPopupHeight = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
			int pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupWidth, getActivity().getResources().getDisplayMetrics());
			int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupHeight, getActivity().getResources().getDisplayMetrics());
			datePickerPw = new PopupWindow(popupView, pixelWidth, pixelHeight, true);
			final DatePicker datePicker = (DatePicker) popupView.findViewById(R.id.datePickerPopupLayout_datePicker);
			// build() is called before setDate so the picker has its content when the earlier date
			// is applied.
			datePicker.build();

			// A date is preloaded only when the date field already shows text, that is, after a
			// date was chosen or restored from the cart.
			if (date.getText().toString().length() != 0)
			{
				datePicker.setDate(selectedDateTime);
			}
			datePickerPw.setClippingEnabled(false);
			datePickerPw.showAtLocation(StoreOrderDialogFragment.this.view, Gravity.CENTER, 0, 0);
			// Opening the date picker re-enables the time field, which validateOrderDateAndTime
			// disables when no menu time matches the day.
			time.setEnabled(true);
			dateError.setVisibility(View.GONE);
			// The new date is stored and shown even if it turns out invalid.
			// validateOrderDateAndTime then shows the date or time errors, or hands the value to
			// the cart when it passes.
			datePicker.setOnDateChangedListener(() -> {
                selectedDateTime = datePicker.selectedDate;

                ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
                datePickerPw.dismiss();
                validateOrderDateAndTime(selectedDateTime);
            });
		}
	};

	// Time picker popup methods
	private View.OnClickListener timeFieldClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// An early return here also stops setTimePickerTimeRestrictions from reading a null
			// selectedDateTime.
			if (selectedDateTime == null)
			{
				// A date must be chosen before a time can be picked.
				dateFieldClickListener.onClick(view);
				return;
			}

			View popupView = inflater.inflate(R.layout.time_picker_popup_layout, null, false);

			int optionPopupWidth = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
			int optionPopupHeight = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
			int pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupWidth, getActivity().getResources().getDisplayMetrics());
			int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupHeight, getActivity().getResources().getDisplayMetrics());
			// Built at the time-picker resource size, in the same way as the date popup.
			timePickerPw = new PopupWindow(popupView, pixelWidth, pixelHeight, true);

			final TimePicker timePicker = (TimePicker) popupView.findViewById(R.id.timePickerPopupLayout_timePicker);
			timePicker.setContext(getActivity());

			IceLogger.d(TAG, "Time is: " + IceCalendarManager.printDateTime(selectedDateTime));
			// The picker starts at the current selection, which also carries the day that the
			// restrictions below are computed for.
			timePicker.setTime(selectedDateTime);

			// We need to know the lead time in order to restrict the time pickers properly.
			timePicker.leadTime = StoreIceActivity.CART.leadTime;
			// Limits the picker to the window in which all cart items are available on the
			// selected day; see setTimePickerTimeRestrictions.
			setTimePickerTimeRestrictions(timePicker);

			// The picked time is stored and shown only if validation passes. On success
			// validateOrderDateAndTime has already written it into the cart as orderDateTime.
			timePicker.doneButton.setOnClickListener(view2 -> {
                if (validateOrderDateAndTime(timePicker.dateTime))
                {
                    selectedDateTime = timePicker.dateTime;

                    ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);

                    time.setText(IceCalendarManager.printTimeWithLocale(context, selectedDateTime));
                    timeError.setVisibility(View.GONE);
                    timePickerPw.dismiss();
                }
                // An invalid time keeps the popup open with the error visible.
            });
			timePickerPw.setClippingEnabled(false);
			timePickerPw.showAtLocation(StoreOrderDialogFragment.this.view, Gravity.CENTER, 0, 0);
			// Any dismissal, including an outside tap after a failed check, hides the time error
			// again.
			timePickerPw.setOnDismissListener(() -> timeError.setVisibility(View.GONE));
			timeError.setVisibility(View.GONE);
		}
	};

	// Arrival date picker popup methods
	private View.OnClickListener arrivalDateClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// change the placeholder background
			arrivalDateBg.setActivated(true);

			// Uses an inflater from the activity, while the other two date-related popups use the
			// inherited inflater field.
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			View popupView = layoutInflater.inflate(R.layout.date_picker_popup_layout, null, false);

			int optionPopupWidth = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
			int optionPopupHeight = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
			int pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupWidth, getActivity().getResources().getDisplayMetrics());
			int pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, optionPopupHeight, getActivity().getResources().getDisplayMetrics());

			final PopupWindow popupWindow = new PopupWindow(popupView, pixelWidth, pixelHeight, true);
			final DatePicker datePicker = (DatePicker) popupView.findViewById(R.id.datePickerPopupLayout_datePicker);
			datePicker.build();

			// Reopening starts at the previously chosen arrival date. prePopulateDateAndTime sets
			// that date before the field can be clicked.
			if (selectedArrivalDate != null)
			{
				datePicker.setDate(selectedArrivalDate);
			}
			popupWindow.setClippingEnabled(false);
			popupWindow.showAtLocation(StoreOrderDialogFragment.this.view, Gravity.CENTER, 0, 0);
			// Resets the activated background however the popup closes, including when no date was
			// picked.
			popupWindow.setOnDismissListener(() -> arrivalDateBg.setActivated(false));
			arrivalDateError.setVisibility(View.GONE);

			// Choosing a date only stores and shows it; arrival dates are not checked against menu
			// times.
			datePicker.setOnDateChangedListener(() -> {
                selectedArrivalDate = datePicker.selectedDate;
                arrivalDate.setText(IceCalendarManager.printDateWithLocale(selectedArrivalDate));
                arrivalDateBg.setActivated(false);
                popupWindow.dismiss();
            });
		}
	};

	/**
	 * Reads the two authentication flags before any view is built, because loadFragment and
	 * setIceDescriptions branch on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Check if the authentication should be overridden.
		if (getArguments() != null)
		{
			// Missing arguments leave the flag false, so the default is last name plus room
			// authentication whenever global users are enabled.
			overrideAuthentication = getArguments().getBoolean("overrideAuthentication");
		}
		// Read from the global settings each time the fragment is created, not saved with instance
		// state.
		useAuthentication = GlobalSettings.getInstance().isGlobalUser;

		// Notify activity of instantiation
		// Note: We don't notify activity if fragment was destroyed and is being restored, because the initial notification will still be valid
		if (savedInstanceState == null)
		{
			ActivityAccess.getInstance().onOrderInitiated(StoreIceActivity.CART);
		}
	}

	/**
	 * Uses the same branches as loadFragment, so it only touches views that were assigned there;
	 * roomHeader, for example, exists only when authentication is not overridden.
	 */
	@Override
	protected void setIceDescriptions()
	{
		if (useAuthentication)
		{
			if (overrideAuthentication)
			{
				nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
				nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
				arrivalDateHeader.setText(IceDescriptions.get("request", "guestArrivalDateHeaderLabel"));
			}
			else
			{
				nameHeader.setText(IceDescriptions.get("request", "guestLastNameHeaderLabel"));
				nameField.setHint(IceDescriptions.get("request", "guestLastNameHintLabel"));
				roomHeader.setText(IceDescriptions.get("request", "guestRoomNumberHeaderLabel"));
				roomField.setHint(IceDescriptions.get("request", "guestRoomNumberHintLabel"));

				// The access-code views exist only when access-code authentication is enabled, so
				// their labels are set only in that case as well.
				if (GlobalSettings.getInstance().useAccessCodeAuthentication)
				{
					accessCodeHeader.setText(IceDescriptions.get("request", "accessCodeHeaderLabel"));
					accessCodeField.setHint(IceDescriptions.get("request", "accessCodeHintLabel"));
				}
			}
		}
		// locationHeader is inflated only when the cart has a delivery location, which is why this
		// label is guarded by the same check.
		if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation))
		{
			locationHeader.setText(IceDescriptions.get("stores", "alternateLocation"));
		}

		orderTitle.setText(IceDescriptions.get("stores", "cartTitleLabel"));

		submit.setText(IceDescriptions.get("stores", "submitOrderLabel"));

		dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));

		timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));

		// servesHeader is looked up only for dining stores and cancellationHeader only for spas,
		// which matches the guards used in loadFragment.
		if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
		{
			servesHeader.setText(IceDescriptions.get("stores", "servesLabel"));
		}

		if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
			cancellationHeader.setText(IceDescriptions.get("stores", "cancellationPolicyLabel"));
		}

		viewTermsButton.setText(IceDescriptions.get("stores", "viewTermsLabel"));

		totalLabel.setText(IceDescriptions.get("stores", "totalLabel"));
		gratuityLabel.setText(IceDescriptions.get("stores", "gratuityLabel"));
		taxLabel.setText(IceDescriptions.get("stores", "taxLabel"));
		serviceFeeLabel.setText(IceDescriptions.get("stores", "serviceFeeLabel"));

		empty.setText(IceDescriptions.get("stores", "emptyOrderText"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout resource goes to the base class; the inherited view field is then sized and
		// returned.
		super.onCreateView(inflater, R.layout.store_order_dialog_fragment_layout);

		// Get the LayoutParams of the Dialog so we can adjust the height
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

		// Tablets get a fixed dialog size converted from dp resources. Phones use the full display
		// size in pixels: applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so 1080
		// stays 1080.
		if (Utility.isTabletDevice(getActivity()))
		{
			int widthDp = getActivity().getResources().getInteger(R.integer.form_dialog_width);
			int heightDp = getActivity().getResources().getInteger(R.integer.form_dialog_height);
			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, getActivity().getResources().getDisplayMetrics());
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getActivity().getResources().getDisplayMetrics());
			params.dimAmount = 0.8f;
		}
		else
		{
			int widthPx = getActivity().getResources().getDisplayMetrics().widthPixels;
			int heightPx = getActivity().getResources().getDisplayMetrics().heightPixels;
			params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, widthPx, getActivity().getResources().getDisplayMetrics());
			params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, heightPx, getActivity().getResources().getDisplayMetrics());
			params.dimAmount = 0.8f;
		}
		getDialog().getWindow().setAttributes(params);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Taps outside the dialog do not close it, so a half-filled form is not lost by accident.
		getDialog().setCanceledOnTouchOutside(false);
		// The root view is given the same size as the window.
		view.setLayoutParams(params);

		return view;
	}

	@Override
	protected void loadFragment()
	{
		// Builds all views, wires their listeners, fills the dynamic contact fields and the
		// breakdown, then registers for cart changes. Later steps rely on views found by earlier
		// ones.
		IceLogger.d(TAG, "Starting");

		// Catch focus right away
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.storeorderdialog);
		layout.requestFocus();

		view.findViewById(R.id.storeorderdialog_main).setBackground(mTheme.colorServicesBgGradient(context));
		view.findViewById(R.id.storeorderdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

		// Update the order date in case this order is being reopened
		StoreIceActivity.CART.updateOrderDateTime();

		// These wrappers are used only within this method to show or hide blocks of the form.
		LinearLayout globalUserCredentialsLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_globalusercredentials);
		LinearLayout accessCodeWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_accesscodewrapper);
		LinearLayout roomWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_roomwrapper);
		LinearLayout arrivalDateWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_arrivaldatewrapper);
		storeOrderScrollView = (ScrollView) view.findViewById(R.id.storeorderdialog_scrollview);
		LinearLayout timeBg = (LinearLayout) view.findViewById(R.id.storeorderdialog_timebg);
		LinearLayout timeWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_timewrapper);
		LinearLayout dateWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_datewrapper);
		// Container that buildAndDisplayVariableContactFields fills with the optional contact
		// fields.
		fieldLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_fieldlayout);

		// Configure dummy layout
		dummyLayout = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
		// The dummy field is styled like the real ones even though it is never shown, so a filler
		// cell has the same size as its neighbour.
		final EditText requestFieldText = (EditText) dummyLayout.findViewById(R.id.requestfield_text);
		requestFieldText.setBackground(mTheme.fieldBgSelector(context));
		requestFieldText.setHintTextColor(mTheme.textHintSelector(context));
		// INVISIBLE keeps the space the filler takes up, which GONE would not do.
		dummyLayout.setVisibility(View.INVISIBLE);

		// A delivery location replaces date and time scheduling and adds a location row to the
		// dynamic fields.
		if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation))
		{
			// Hide the time block if an alternate location is set
			timeWrapper.setVisibility(View.GONE);
			dateWrapper.setVisibility(View.GONE);

			// Location
			locationWrapper = (LinearLayout) inflater.inflate(R.layout.store_delivery_location_field_layout, null);
			locationWrapper.findViewById(R.id.store_delivery_location_field_bg).setBackground(mTheme.fieldBgSelector(context));
			locationHeader = (TextViewPlus) locationWrapper.findViewById(R.id.store_delivery_location_field_header);
			location = (TextViewPlus) locationWrapper.findViewById(R.id.store_delivery_location_field_location);
			locationIcon = (ImageView) locationWrapper.findViewById(R.id.store_delivery_location_field_Icon);
			locationWrapper.setOnClickListener(view -> {
                // The row opens the remote location chooser only when there is more than one
                // delivery option; it then dismisses this dialog and leaves the cart as it is.
                if (StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.size() > 1)
                {
                    StoreRemoteDeliveryLocationDialogFragment fragment = new StoreRemoteDeliveryLocationDialogFragment();
                    fragment.show(((Activity) context).getFragmentManager(), fragment.getTag());
                    dismiss();
                }
            });

			// Shows the cart's delivery location with its icon.
			populateDeliveryLocation();
		}
		else
		{
			// If the module is configured to schedule orders automatically, just
			// hide the date and time pickers.
			if (GlobalSettings.getInstance().scheduleOrdersAutomatically)
			{
				timeWrapper.setVisibility(View.GONE);
				dateWrapper.setVisibility(View.GONE);
			}
		}

		// The SMS field is inflated only when SMS notification is on.
		// buildAndDisplayVariableContactFields, valid() and the submit paths check the same
		// setting before they use it.
		if (GlobalSettings.getInstance().useSMSNotification) {
			// SMS Number
			smsWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
			smsError = (TextViewPlus) smsWrapper.findViewById(R.id.storeorderfield_error);
			smsField = (EditTextPlus) smsWrapper.findViewById(R.id.storeorderfield_text);
			smsField.setBackground(mTheme.fieldBgSelector(context));
			smsField.setHintTextColor(mTheme.textHintSelector(context));
			// Brings up the phone keypad; the number is only checked against its patterns in
			// valid().
			smsField.setInputType(InputType.TYPE_CLASS_PHONE);
			smsField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                {
                    smsError.setVisibility(View.GONE);
                }
            });

			// The provider field is not focusable and starts disabled, so it acts as a button.
			// loadProviders enables it once the list has loaded.
			if (GlobalSettings.getInstance().useSMSProvider) {
				// Provider picker dynamic grid
				smsProviderWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
				smsProviderError = (TextViewPlus) smsProviderWrapper.findViewById(R.id.storeorderfield_error);
				smsProviderField = (EditTextPlus) smsProviderWrapper.findViewById(R.id.storeorderfield_text);
				smsProviderField.setFocusable(false);
				smsProviderField.setBackground(mTheme.fieldBgSelector(context));
				smsProviderField.setHintTextColor(mTheme.textHintSelector(context));
				smsProviderField.setEnabled(false);
				smsProviderField.setOnClickListener(smsProviderClickListener);
				smsProviderField.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus)
                    {
                        smsProviderError.setVisibility(View.GONE);
                    }
                });

				// Starts the provider request now; the field stays disabled until it completes.
				loadProviders();
			}
		}

		// Set up Guest Phone Dialog
		if (StoreIceActivity.STORE_INFO.isGuestPhoneActive)
		{
			// Guest phone field, shown when the store has guest phone active. Whether it is
			// required is decided in valid().
			guestPhoneWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
			guestPhoneError = (TextViewPlus) guestPhoneWrapper.findViewById(R.id.storeorderfield_error);
			guestPhoneField = (EditTextPlus) guestPhoneWrapper.findViewById(R.id.storeorderfield_text);
			guestPhoneField.setBackground(mTheme.fieldBgSelector(context));
			guestPhoneField.setHintTextColor(mTheme.textHintSelector(context));
			guestPhoneField.setInputType(InputType.TYPE_CLASS_PHONE);
			guestPhoneField.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus)
                {
                    guestPhoneError.setVisibility(View.GONE);
                }
            });
		}

		// Both authentication layouts share the name field and differ only in which other fields
		// are shown.
		if (useAuthentication)
		{
			// If auth is overridden, room and access code are not used. The label for Last Name is changed to Full Name.
			view.findViewById(R.id.storeorderdialog_namebg).setBackground(mTheme.fieldBgSelector(context));
			nameHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_nameheader);
			nameError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_nameerror);
			nameField = (EditTextPlus) view.findViewById(R.id.storeorderdialog_name);
			nameField.setHintTextColor(mTheme.textHintSelector(context));

			// Overridden authentication uses a full name and an arrival date and hides the room
			// and access code, so roomField and accessCodeField stay null on this branch.
			if (overrideAuthentication)
			{
				arrivalDateHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_arrivaldateheader);
				arrivalDateError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_arrivaldateerror);
				arrivalDateBg = (LinearLayout) view.findViewById(R.id.storeorderdialog_arrivaldatebg);
				arrivalDateBg.setBackground(mTheme.fieldBgSelector(context));
				arrivalDate = (TextViewPlus) view.findViewById(R.id.storeorderdialog_arrivaldate);
				arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
				// The date text and its icon open the same arrival-date popup.
				arrivalDate.setOnClickListener(arrivalDateClickListener);
				ImageView arrivalDateIcon = (ImageView) view.findViewById(R.id.arrivaldate_imgDatePicker);
				arrivalDateIcon.setOnClickListener(arrivalDateClickListener);

				roomWrapper.setVisibility(View.GONE);
				accessCodeWrapper.setVisibility(View.GONE);

				// Pre-populate the name field with the guest's name for Global Users.
				nameField.setText(GuestUserInfo.getInstance().mAuthFullName);
			}
			else
			{
				view.findViewById(R.id.storeorderdialog_roombg).setBackground(mTheme.fieldBgSelector(context));
				roomHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_roomheader);
				roomError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_roomerror);
				roomField = (EditTextPlus) view.findViewById(R.id.storeorderdialog_room);
				roomField.setHintTextColor(mTheme.textHintSelector(context));

				// The access-code views are looked up only when that form of authentication is
				// enabled; otherwise their wrapper is hidden.
				if (GlobalSettings.getInstance().useAccessCodeAuthentication)
				{
					view.findViewById(R.id.storeorderdialog_accesscodebg).setBackground(mTheme.fieldBgSelector(context));
					accessCodeHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_accesscodeheader);
					accessCodeError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_accesscodeerror);
					accessCodeField = (EditTextPlus) view.findViewById(R.id.storeorderdialog_accesscode);
					accessCodeField.setHintTextColor(mTheme.textHintSelector(context));
				}
				else
				{
					accessCodeWrapper.setVisibility(View.GONE);
				}

				// Arrival date applies only to overridden authentication.
				arrivalDateWrapper.setVisibility(View.GONE);

				// If Global User credentials should be used, prepopulate the name and room number
				nameField.setText(GuestUserInfo.getInstance().mAuthLastName);
				// Fills in the room number remembered from an earlier successful order, next to
				// the last name set above.
				roomField.setText(GuestUserInfo.getInstance().mAuthRoomNumber);
			}
		}
		else
		{
			// Guests who are not global users see no credential fields at all.
			globalUserCredentialsLayout.setVisibility(View.GONE);
		}

		// submitOrder disables the button itself. On a failed check the form scrolls to the first
		// field that failed.
		submit = (ButtonPlus) view.findViewById(R.id.storeorderdialog_submit);
		submit.setBackground(mTheme.rectRoundCornerActiveColor(context));
		submit.setOnClickListener(view -> {
            if (valid())
            {
                submitOrder();
            }
            else
            {
                scrollToRequired();
                submit.setEnabled(true);
            }
        });

		dateHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_dateheader);
		date = (TextViewPlus) view.findViewById(R.id.storeorderdialog_date);
		dateError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_dateerror);
		date.setHintTextColor(mTheme.textHintSelector(context));
		ImageView dateIcon = (ImageView) view.findViewById(R.id.storeorderdialog_imgDatePicker);
		view.findViewById(R.id.storeorderdialog_datebg).setBackground(mTheme.fieldBgSelector(context));

		timeHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_timeheader);
		time = (TextViewPlus) view.findViewById(R.id.storeorderdialog_time);
		timeError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_timeerror);
		time.setHintTextColor(mTheme.textHintSelector(context));
		ImageView timeIcon = (ImageView) view.findViewById(R.id.storeorderdialog_imgTimePicker);
		timeBg.setBackground(mTheme.fieldBgSelector(context));

		// A cart that already has an order time, for example when the order is reopened, shows
		// that date and time and makes it the starting selection.
		if (StoreIceActivity.CART.orderDateTime != null)
		{
			selectedDateTime = StoreIceActivity.CART.orderDateTime;
			date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
			time.setText(IceCalendarManager.printTimeWithLocale(context, selectedDateTime));
		}
		// Spa orders get no date or time pickers; their date and time blocks are hidden further
		// down.
		if (!StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
			time.setOnClickListener(timeFieldClickListener);
			timeIcon.setOnClickListener(timeFieldClickListener);
			date.setOnClickListener(dateFieldClickListener);
			dateIcon.setOnClickListener(dateFieldClickListener);
		}

		LinearLayout servesContent = (LinearLayout) view.findViewById(R.id.storeorderdialog_servescontent);
		LinearLayout cancellationContent = (LinearLayout) view.findViewById(R.id.storeorderdialog_cancellationcontent);
		// If it is a Store or Spa, we want to hide the spinners and set the number of serves automatically.
		// If it is a Dining Order, we want to use the spinners.
		if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
		{
			// Dining orders count how many people the order serves; it starts at zero and is
			// marked required.
			servesHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_servesheader);
			serves = (TextViewPlus) view.findViewById(R.id.storeorderdialog_servesquantity);
			serves.setBackground(mTheme.rectGradientForm(context));
			serves.setText(IceNumberManager.formatNumber((long) NO_SERVES));

			servesError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_servesquantityerror);
			servesError.setText(IceDescriptions.get("stores", "requiredLabel"));
			servesError.setVisibility(View.VISIBLE);

			ActiveLinearLayout plusQuantity = (ActiveLinearLayout) view.findViewById(R.id.storeorderdialog_plusquantity);
			plusQuantity.setBackground(mTheme.buttonBgRightPressedFormSelector(context));
			// The count is read back from the text field. Leaving zero re-enables minus and hides
			// the error, so 0 becomes 1 and minus becomes usable.
			plusQuantity.setOnClickListener(view -> {
                int quantity = Integer.parseInt(serves.getText().toString());
                if (quantity == NO_SERVES)
                {
                    minusQuantity.setAlpha(1f);
                    minusQuantity.setEnabled(true);
					servesError.setVisibility(View.INVISIBLE);
                }
				serves.setText(IceNumberManager.formatNumber(quantity + 1));
            });

			// Minus starts faded and disabled because the count starts at zero.
			minusQuantity = (ActiveLinearLayout) view.findViewById(R.id.storeorderdialog_minusquantity);
			minusQuantity.setBackground(mTheme.buttonBgLeftPressedFormSelector(context));
			minusQuantity.setAlpha(0.5f);
			minusQuantity.setEnabled(false);
			// Going from 1 to 0 disables minus again and shows the invalid label; 2 to 1 keeps it
			// enabled. Because minus is disabled at zero, the count never goes below zero.
			minusQuantity.setOnClickListener(view -> {
                int quantity = Integer.parseInt(serves.getText().toString());
                if (quantity == 1)
                {
                    minusQuantity.setAlpha(0.5f);
                    minusQuantity.setEnabled(false);
                    servesError.setText(IceDescriptions.get("stores", "invalidLabel"));
                    servesError.setVisibility(View.VISIBLE);
                }
                serves.setText(IceNumberManager.formatNumber(quantity - 1));
            });

			servesContent.setVisibility(View.VISIBLE);
		}
		else
		{
			servesContent.setVisibility(View.GONE);
		}

		// Spa orders show the cancellation policy and hide both date and time.
		if ( StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
			cancellationHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_cancellationheader);
			cancellationContent.setVisibility(View.VISIBLE);
			timeHeader.setVisibility(View.GONE);
			timeBg.setVisibility(View.GONE);
			dateHeader.setVisibility(View.GONE);
			dateWrapper.setVisibility(View.GONE);
		}else{
			cancellationContent.setVisibility(View.GONE);
		}

		viewTermsButton = (ButtonPlus)view.findViewById(R.id.storeorderdialog_viewtermsbutton);
		viewTermsButton.setBackground(mTheme.buttonBgPressedFormSelector(context));
		viewTermsButton.setTextColor(mTheme.buttonTextPressedSelector(context));
		viewTermsButton.setOnClickListener(view -> {
            TermsAndConditionsDialogFragment termsAndConditionsDialog = new TermsAndConditionsDialogFragment();
            termsAndConditionsDialog.show(getFragmentManager(), "TermsAndConditionsDialogFragment");
        });

		// Item list and charge rows filled in by populateBreakdown.
		itemsList = (ListView) view.findViewById(R.id.storeorderdialog_items);
		totalLabel = (TextViewPlus) view.findViewById(R.id.storeorderdialog_totallabel);
		total = (TextViewPlus) view.findViewById(R.id.storeorderdialog_total);

		breakdown = (LinearLayout) view.findViewById(R.id.storeorderdialog_breakdown);
		dropShadowLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_drop_shadow);
		extraChargesLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_ExtraCharges);
		gratuityLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_gratuitylayout);
		gratuityLabel = (TextViewPlus) view.findViewById(R.id.storeorderdialog_gratuitylabel);
		gratuity = (TextViewPlus) view.findViewById(R.id.storeorderdialog_gratuity);
		taxLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_taxlayout);
		taxLabel = (TextViewPlus) view.findViewById(R.id.storeorderdialog_taxlabel);
		tax = (TextViewPlus) view.findViewById(R.id.storeorderdialog_tax);
		serviceFeeLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_servicefeelayout);
		serviceFeeLabel = (TextViewPlus) view.findViewById(R.id.storeorderdialog_servicefeelabel);
		serviceFee = (TextViewPlus) view.findViewById(R.id.storeorderdialog_servicefee);

		// The submit paths swap these views to show the form, the progress bar, the confirmation
		// or the empty-cart text.
		content = (LinearLayout) view.findViewById(R.id.storeorderdialog_content);
		innerContent = (LinearLayout) view.findViewById(R.id.storeorderdialog_innercontent);
		confirmation = (TextViewPlus) view.findViewById(R.id.storeorderdialog_confirmation);
		// The confirmation text depends on the store type.
		confirmation.setText(StoreIceActivity.STORE_TYPE.getConfirmation());
		empty = (TextViewPlus) view.findViewById(R.id.storeorderdialog_empty);
		progress = (ProgressBar) view.findViewById(R.id.storeorderdialog_progress);

		orderTitle = (TextViewPlus) view.findViewById(R.id.storeorderdialog_title);

		// Only tablets have a close button. After a completed order it clears the cart and
		// finishes the activity; before that it only dismisses and keeps the cart.
		if (Utility.isTabletDevice(getActivity()))
		{
			ImageButton close = (ImageButton) view.findViewById(R.id.storeorderdialog_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			close.setOnClickListener(view -> {
                if (orderComplete)
                {
                    StoreIceActivity.CART.clearCart();
                    getActivity().finish();
                }
                else
                {
                    dismiss();
                }
            });
		}
		else
		{
			view.findViewById(R.id.storeorderdialog_submitcontainer).setBackground(mTheme.colorHeaderBgGradient(context));
		}

		// These run last because they need the views found above; prePopulateDateAndTime, for
		// example, writes into arrivalDate.
		buildAndDisplayVariableContactFields();
		populateBreakdown();
		prePopulateDateAndTime();

		// Registered here and removed in onDestroyView, so cart changes only reach this fragment
		// while its views exist.
		StoreIceActivity.CART.addOnItemsChangedListeners(onCartChangedListener);
		// Sets the first state to match the cart; after this, the cart listener handles changes.
		if (StoreIceActivity.CART.getItemCount() == 0)
		{
			content.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
		else
		{
			empty.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This method will get a list of fields to display, and figure out how
	 * they get added, based on the type of device.
	 *
	 * For tablet devices, since there are a maximum of four fields
	 * (delivery location, guest phone, SMS number, and SMS provider), we can put 2 fields on
	 * each row, and do some linear layouts inside of a scroll view.
	 *
	 * For phones, just vertically add each field.
	 */
	private void buildAndDisplayVariableContactFields()
	{
		// Create a list of visible fields, which is used to build
		// the dynamic layout.
		List<View> fields = new ArrayList<>();
		// One params object is given to every field; tablets use width 0 with weight 1, so two
		// fields share a row equally.
		LinearLayout.LayoutParams params;

		// Margin between fields in dp
		int dpValue = 10;

		// For padding between fields
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getActivity().getResources().getDisplayMetrics());

		// Figure out sizing and layout
		if (Utility.isTabletDevice(getActivity()))
		{
			params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		}
		else
		{
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Fields are collected in a fixed order (location, guest phone, SMS, provider) under the
		// same guards used when they were inflated, so no wrapper here is null.
		if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation))
		{
			// Add delivery location to visible fields
			locationWrapper.setLayoutParams(params);
			fields.add(locationWrapper);
		}

		if ( StoreIceActivity.STORE_INFO.isGuestPhoneActive)
		{
			// Set Descriptions
			TextViewPlus phoneHeader = (TextViewPlus) guestPhoneWrapper.findViewById(R.id.storeorderfield_header);
			phoneHeader.setText(IceDescriptions.get("stores", "phoneNumberHeaderLabel"));
			guestPhoneField.setHint(IceDescriptions.get("stores", "phoneNumberHint"));

			// Add to visible fields
			guestPhoneWrapper.setLayoutParams(params);
			fields.add(guestPhoneWrapper);
		}

		if (GlobalSettings.getInstance().useSMSNotification) {
			// Set Descriptions
			TextViewPlus smsHeader = (TextViewPlus) smsWrapper.findViewById(R.id.storeorderfield_header);
			smsHeader.setText(IceDescriptions.get("stores", "smsHeaderLabel"));
			smsField.setHint(IceDescriptions.get("stores", "smsHintLabel"));

			// Add to visible fields
			smsWrapper.setLayoutParams(params);
			fields.add(smsWrapper);

			if (GlobalSettings.getInstance().useSMSProvider) {
				// Set Descriptions
				TextViewPlus providerHeader = (TextViewPlus) smsProviderWrapper.findViewById(R.id.storeorderfield_header);
				providerHeader.setText(IceDescriptions.get("stores", "smsProviderHeaderLabel"));
				smsProviderField.setHint(IceDescriptions.get("stores", "smsProviderHintLabel"));

				// Add to visible fields
				smsProviderWrapper.setLayoutParams(params);
				fields.add(smsProviderWrapper);
			}
		}

		// The margins are set on the shared params object that all the fields were given.
		params.setMargins(margin, margin, margin, margin);

		if (Utility.isTabletDevice(getActivity()))
		{
			// In order to do two views per row, we need to create a linear layout at runtime.

			// Add each field to the parent fieldLayout
			for (int i = 0; i < fields.size(); i+=2)
			{
				// Each pass builds a horizontal row for fields i and i+1. With three fields the
				// rows are [0,1] and [2,filler].
				LinearLayout row = new LinearLayout(getActivity());
				row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				row.setOrientation(LinearLayout.HORIZONTAL);

				// Add the first field
				row.addView(fields.get(i));

				// If the entire field block has an odd number of fields, we'll need to insert a filler
				// dummyLayout into view to make things line up nicely.
				if (i + 1 != fields.size())
				{
					// An even number of fields fills every row, so the filler is never added.
					row.addView(fields.get(i + 1));
				}
				else
				{
					dummyLayout.setLayoutParams(params);
					// Only the last row can be short, so the single dummyLayout is added at most
					// once.
					row.addView(dummyLayout);
				}

				// Once the row is added, we can add this row to the fieldLayout
				fieldLayout.addView(row);
			}
		}
		else
		{
			// Everything is simply stacked vertically.
			for (int i = 0; i < fields.size(); i++)
			{
				// Phones add each field directly, in list order, as a full-width row.
				fieldLayout.addView(fields.get(i));
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Stops the cart from calling a listener whose views are gone.
		StoreIceActivity.CART.removeOnItemsChangedListeners(onCartChangedListener);
	}
	/**
	 * Load the list of available SMS providers
	 */
	private void loadProviders()
	{
		// Fetches the provider list for the current language on the thread pool; the field is
		// enabled on the UI thread afterwards.
		new AsyncTask<Object, Object, Object>()
		{
			@Override
			protected Object doInBackground(Object... objects)
			{
				JSONBuilder request = new JSONBuilder();
				request.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

				// Posts the JSON request to the getSMSProviders service under the configured base
				// URL.
				ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getSMSProviders", request.toString());

				// A failed response leaves both lists null, so the provider field stays disabled.
				if (response.success())
				{
					// Both lists are rebuilt together, so providerNames[i] is the name of
					// providers[i].
					providers = SMSProvider.parseJsonList(response.mResponse);
					providerNames = new ArrayList<>();

					for (SMSProvider provider : providers)
					{
						providerNames.add(provider.name);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result)
			{
				// Runs on the UI thread, where enabling the field makes the popup reachable.
				if (providers != null)
				{
					smsProviderField.setEnabled(true);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Does nothing when the cart has no delivery location, the same case in which the location
	 * views are never inflated.
	 */
	private void populateDeliveryLocation()
	{
		if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation))
		{
			locationIcon.setImageResource(R.drawable.store_remote_location_poolside);
			location.setText(StoreIceActivity.CART.deliverLocation);
		}
	}

	/**
	 * Only overridden authentication has an arrival date. It falls back to the trimmed current
	 * time when the guest has no saved arrival date.
	 */
	private void prePopulateDateAndTime() {
		// Pre-populate the arrival date for global users.
		if (useAuthentication && overrideAuthentication) {
			if (GuestUserInfo.getInstance().mAuthArrivalDate == null) {
				selectedArrivalDate = IceCalendarManager.getTrimmedInstance();
			} else {
				selectedArrivalDate =  GuestUserInfo.getInstance().mAuthArrivalDate;
			}
			arrivalDate.setText(IceCalendarManager.printDateWithLocale(selectedArrivalDate));
		}
	}

	/**
	 * Rebuilds the item list, sets each charge row to hidden, a "free" label or its amount, and
	 * shows the total or a complimentary label.
	 */
	private void populateBreakdown()
	{
		// Populate the item listing first.
		itemsList.setAdapter(new StoreOrderItemListAdapter(getActivity(), StoreIceActivity.CART.getItems(), true, true));

		boolean zeroGratuity;
		boolean zeroTax;
		boolean zeroServiceFee;

		// Each Money amount goes through its exact string to a double just for the zero tests
		// below, so "0.00" counts as zero.
		double gratuityDouble = Double.parseDouble(StoreIceActivity.CART.getCartGratuity().toExactString());
		double taxDouble = Double.parseDouble(StoreIceActivity.CART.getCartTax().toExactString());
		double serviceFeeDouble = Double.parseDouble(StoreIceActivity.CART.getCartServiceFee().toExactString());

		boolean shouldHideIfZero = StoreIceActivity.STORE_INFO.hideIfZero;

		// Logic for gratuity visibility/value.
		if (shouldHideIfZero && gratuityDouble == 0) {
			zeroGratuity = true;
			gratuityLayout.setVisibility(View.GONE);
		} else if (!shouldHideIfZero && gratuityDouble == 0) {
			zeroGratuity = false;
			gratuity.setText(IceDescriptions.get("currency", "freeLabel"));
		} else {
			zeroGratuity = false;
			gratuity.setText(StoreIceActivity.CART.getCartGratuity().toCurrencyString());
		}

		// Logic for tax visibility/value.
		if (shouldHideIfZero && taxDouble == 0) {
			zeroTax = true;
			taxLayout.setVisibility(View.GONE);
		} else if (!shouldHideIfZero && taxDouble == 0) {
			zeroTax = false;
			tax.setText(IceDescriptions.get("currency", "freeLabel"));
		} else {
			zeroTax = false;
			tax.setText(StoreIceActivity.CART.getCartTax().toCurrencyString());
		}

		// Logic for service fee visibility/value.
		if (shouldHideIfZero && serviceFeeDouble == 0) {
			zeroServiceFee = true;
			serviceFeeLayout.setVisibility(View.GONE);
		} else if (!shouldHideIfZero && serviceFeeDouble == 0) {
			zeroServiceFee = false;
			serviceFee.setText(IceDescriptions.get("currency", "freeLabel"));
		} else {
			zeroServiceFee = false;
			serviceFee.setText(StoreIceActivity.CART.getCartServiceFee().toCurrencyString());
		}

		// If all of the breakdown options are hidden, completely hide the breakdown, including the label.
		if (zeroGratuity && zeroTax && zeroServiceFee) {
			breakdown.setVisibility(View.GONE);
			extraChargesLayout.setVisibility(View.GONE);
			dropShadowLayout.setVisibility(View.GONE);
		}

		Money total = StoreIceActivity.CART.getCartTotal();
		// BigDecimal.compareTo ignores scale, so a 0.00 total also takes the complimentary label,
		// and so would a negative total.
		if (total.value.compareTo(new BigDecimal(0)) > 0)
		{
			this.total.setText(total.toCurrencyString());
		}
		else
		{
			this.total.setText(IceDescriptions.get("currency", "complimentaryItemLabel"));
		}
	}

	/**
	 * Returns a view's offset within the scroll view's content by adding each ancestor's getTop
	 * until it reaches the child whose parent has the scroll view's class. For a field at 20
	 * inside a block at 300, the result is 20 + 300 - 56 = 264.
	 */
	private int getRelativeTop(View view)
	{
		// Ancestors are matched by class name, so the walk stops at the first parent of the same
		// class as the scroll view.
		if (view.getParent().getClass().getName().equals(storeOrderScrollView.getClass().getName()))
		{
			// Fixed offset so the field is not scrolled flush to the top edge
			int somethingNotFound = 56;
			return view.getTop() - somethingNotFound;
		}

		// Adds this view's offset within its parent, then goes up one level.
		return view.getTop() + getRelativeTop((View) view.getParent());
	}

	/**
	 * Sorting puts the smallest offset, the topmost failed field, first.
	 */
	private void scrollToRequired()
	{
		if (scrollablePositions.size() > 0)
		{
			Collections.sort(scrollablePositions);
			// The scroll is posted to the current thread's looper, so it runs after the click
			// handler returns and after the error labels it just made visible.
			Handler mainHandler = new Handler();
			mainHandler.post(() -> storeOrderScrollView.smoothScrollTo(0, scrollablePositions.get(0)));
		}
	}

	/**
	 * Runs every check, not just up to the first failure, so all errors are shown at once. Each
	 * failing check records its field offset for scrollToRequired.
	 */
	private boolean valid()
	{
		// Clear the scrollable positions and start validating.
		scrollablePositions.clear();
		// Becomes false when any check fails.
		boolean hasAllFields = true;

		// Check for all Global User validation.
		if (useAuthentication)
		{
			// Validate that the name field is not empty.
			if (nameField.getText() == null || nameField.getText().toString().isEmpty())
			{
				// Show the required error message.
				scrollablePositions.add(getRelativeTop(nameField));
				// Whitespace counts as a name here; only an empty field fails.
				nameError.setText(IceDescriptions.get("stores", "requiredLabel"));
				nameError.setVisibility(View.VISIBLE);
				hasAllFields = false;
			}
			else
			{
				nameError.setVisibility(View.GONE);
			}

			// If we are not overriding auth validation,
			// validate the room number and access code (if it is enabled).
			if (!overrideAuthentication)
			{
				// Room, and access code when enabled, are checked only without override, since the
				// other layout does not include them.
				if (roomField.getText() == null || roomField.getText().toString().isEmpty())
				{
					// Show the required error message.
					scrollablePositions.add(getRelativeTop(roomField));
					roomError.setText(IceDescriptions.get("stores", "requiredLabel"));
					roomError.setVisibility(View.VISIBLE);
					hasAllFields = false;
				}
				else
				{
					roomError.setVisibility(View.GONE);
				}

				if (GlobalSettings.getInstance().useAccessCodeAuthentication)
				{
					// The access-code error is only ever shown here, never hidden on a later pass;
					// hiding it is left to the remote credential check in submitOrder.
					if (accessCodeField.getText() == null || accessCodeField.getText().toString().isEmpty())
					{
						// Show the required error message.
						scrollablePositions.add(getRelativeTop(accessCodeField));
						accessCodeError.setVisibility(View.VISIBLE);
						accessCodeError.setText(IceDescriptions.get("stores", "requiredLabel"));
						hasAllFields = false;
					}
				}
			}
		}

		if (GlobalSettings.getInstance().useSMSNotification) {
			// The SMS field is optional; each later check needs a non-empty number.
			if (smsField.getText() == null || smsField.getText().toString().isEmpty()) {
				// An empty SMS number is allowed.
			}
			else if (!Pattern.matches("^(?:\\+?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. ]?([0-9]{4})$", smsField.getText())&&
					!Pattern.matches("^\\+((?:9[679]|8[035789]|6[789]|5[90]|42|3[578]|2[1-689])|9[0-58]|8[1246]|6[0-6]|5[1-8]|4[013-9]|3[0-469]|2[70]|7|1)(?:\\W*\\d){0,13}\\d$", smsField.getText()))
			{
				// A non-empty number that matches neither phone pattern is marked invalid. Because
				// of the else-if chain, the provider check below is skipped for it.
				scrollablePositions.add(getRelativeTop(smsField));
				smsError.setText(IceDescriptions.get("stores", "invalidLabel"));
				smsError.setVisibility(View.VISIBLE);
				hasAllFields = false;
			} else if (GlobalSettings.getInstance().useSMSProvider &&
					Utility.isStringNullOrEmpty(selectedProvider)) {
				// A provider is required only when the SMS number is present and well formed. The
				// scroll target is the SMS field, but the error appears under the provider field.
				scrollablePositions.add(getRelativeTop(smsField));
				smsProviderError.setText(IceDescriptions.get("stores", "requiredLabel"));
				smsProviderError.setVisibility(View.VISIBLE);
				hasAllFields = false;
			}
		}

		// Guest phone: empty and required gives the required label; non-empty and badly formed
		// gives the invalid label; empty and optional passes.
		if (StoreIceActivity.STORE_INFO.isGuestPhoneActive) {
			// Only a required empty field fails here, so an optional blank phone skips format
			// validation.
			if (StoreIceActivity.STORE_INFO.isGuestPhoneRequired && IceValidator.isFieldEmpty(guestPhoneField)) {
				scrollablePositions.add(getRelativeTop(guestPhoneField));
				guestPhoneError.setText(IceDescriptions.get("stores", "requiredLabel"));
				guestPhoneError.setVisibility(View.VISIBLE);
				hasAllFields = false;
			} else if (!Utility.isStringNullOrEmpty(guestPhoneField.getText().toString())) {
				if (!IceValidator.isPhoneNumberValid(guestPhoneField))
				{
					scrollablePositions.add(getRelativeTop(guestPhoneField));
					guestPhoneError.setText(IceDescriptions.get("stores", "invalidLabel"));
					guestPhoneError.setVisibility(View.VISIBLE);
					hasAllFields = false;
				}
			}
		}

		// Check that the time is within bounds.
		if (selectedDateTime != null && !StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && !validateOrderDateAndTime(selectedDateTime))
		{
			// This will handle modules configured to automatically set their times and dates.
			// Show an error dialog and immediately dismiss the fragment.
			if (GlobalSettings.getInstance().scheduleOrdersAutomatically)
			{
				// With automatic scheduling the guest has no date or time pickers, so this dialog
				// closes the form and explains instead of pointing at a field. Its red button
				// empties the cart.
				dismiss();

				IceDialog dialog = new IceDialog(context);
				dialog.setMessage(IceDescriptions.get("stores", "menuUnavailableText"));

				dialog.setGrayButton(IceDescriptions.get("stores", "dismissLabel"));
				dialog.setGrayButtonClickListener(view -> dialog.dismiss());

				dialog.setRedButton(IceDescriptions.get("stores", "clearOrderLabel"));
				// Clearing the cart notifies registered listeners; this fragment was just
				// dismissed, so its own listener is no longer registered.
				dialog.setRedButtonClickListener(view -> {
                    StoreIceActivity.CART.clearCart();
                    dialog.dismiss();
                });

				dialog.show();
			}
			else
			{
				// With visible pickers the form scrolls to the date field, where
				// validateOrderDateAndTime has already shown its errors.
				scrollablePositions.add(getRelativeTop(date));
			}
			// The date-time check runs only once a selection exists and never for spas, whose time
			// cannot be chosen.
			hasAllFields = false;
		}

		// Check the number of people.
		if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
		{
			// A zero count fails, but adds no scroll offset, so this failure on its own does not
			// scroll the form.
			if (Integer.parseInt(serves.getText().toString()) == 0)
			{
				servesError.setText(IceDescriptions.get("stores", "invalidLabel"));
				servesError.setVisibility(View.VISIBLE);
				hasAllFields = false;
			}
		}


		// True only when every check above passed.
		return hasAllFields;
	}

	/**
	 * Submit the order!
	 */
	private void submitOrder()
	{
		// Disabled until a route finishes, so a second tap cannot start a second submission; each
		// branch below turns it back on.
		submit.setEnabled(false);

		// After a completed order the button shows "done", and pressing it again closes the store
		// instead of submitting.
		if (orderComplete)
		{
			// If the order has already completed, clear the cart and close the activity
			StoreIceActivity.CART.clearCart();
			getActivity().finish();
		}
		else if (StoreIceActivity.CART.getItemCount() > 0)
		{
			// Dining orders send the serves count; every other store type sends 1.
			if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
			{
				StoreIceActivity.CART.numPeopleServed = Integer.parseInt(serves.getText().toString());
			}
			else
			{
				StoreIceActivity.CART.numPeopleServed = 1;
			}

			// Check for different submission routes, but these routes should only apply to in-house guests
			if (useAuthentication && !overrideAuthentication)
			{
				// In-house guests are first checked remotely; evaluateTime and finalizeRequest
				// then submit the order only if the check passes.
				new AsyncTask<Object, Object, Boolean>()
				{
					// Per-check results start as true, so a check that is off or whose request
					// fails shows no credential error.
					boolean accessNameResult = true;
					boolean accessCodeResult = true;

					@Override
					protected void onPreExecute()
					{
						// Show the progress indicator
						content.setVisibility(View.GONE);
						progress.setVisibility(View.VISIBLE);
					}

					@Override
					protected Boolean doInBackground(Object... arg0)
					{
						JSONObject json;
						// Starts as true, so with neither name nor access-code authentication
						// enabled, the guest passes.
						boolean authenticated = true;

						// If the module is configured to use name auth
						if (GlobalSettings.getInstance().useNameAuthentication)
						{
							JSONBuilder jsonBuilder = new JSONBuilder();
							jsonBuilder.addField("lastName", nameField.getText().toString());
							jsonBuilder.addField("roomNo", roomField.getText().toString());

							// Sends last name and room to the getAccessLastName service; its
							// "Result" field says whether the pair is accepted.
							ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccessLastName", jsonBuilder.toString());
							if (response.success())
							{
								try
								{
									json = new JSONObject(response.mResponse);
									// A failed request or bad JSON fails authentication but leaves
									// accessNameResult true, so no name error is shown for it.
									accessNameResult = json.getBoolean("Result");
									authenticated = accessNameResult;
								}
								catch (JSONException e)
								{
									IceLogger.e("Store", "Parsing failed", e);
									authenticated = false;
								}
							}
							else
							{
								authenticated = false;
							}
						}

						// If the module is configured to use access code auth
						if (GlobalSettings.getInstance().useAccessCodeAuthentication)
						{
							JSONBuilder jsonBuilder = new JSONBuilder();
							jsonBuilder.addField("AccessCode", accessCodeField.getText().toString());

							// Sends the access code to the getAccess service; the guest is
							// accepted only if both this code and the earlier name check pass.
							ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccess", jsonBuilder.toString());
							if (response.success())
							{
								try
								{
									json = new JSONObject(response.mResponse);
									// Kept separately from authenticated so the error for each
									// credential can be shown on its own.
									accessCodeResult = json.getBoolean("Result");

									// Both the name and the access code must be accepted
									if (!authenticated || !json.getBoolean("Result"))
									{
										authenticated = false;
									}
								}
								catch (JSONException e)
								{
									IceLogger.e("Store", "Parsing failed", e);
									authenticated = false;
								}
							}
							else
							{
								authenticated = false;
							}
						}

						return authenticated;
					}

					// On failure, only the credentials the server rejected get errors, and the
					// form comes back. On success the progress bar stays up until finalizeRequest
					// hides it.
					@Override
					protected void onPostExecute(Boolean success)
					{
						// Show the errors of the rejected credentials on failure,
						// otherwise continue with the submission.
						if (!success)
						{
							// Errors that were visible for accepted credentials are hidden again
							// here.
							if (GlobalSettings.getInstance().useAccessCodeAuthentication)
							{
								if (accessCodeResult)
								{
									accessCodeError.setVisibility(View.GONE);
								}
								else
								{
									accessCodeError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
									accessCodeError.setVisibility(View.VISIBLE);
								}
							}

							if (GlobalSettings.getInstance().useNameAuthentication)
							{
								if (accessNameResult)
								{
									nameError.setVisibility(View.GONE);
									roomError.setVisibility(View.GONE);
								}
								else
								{
									nameError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
									nameError.setVisibility(View.VISIBLE);
									roomError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
									roomError.setVisibility(View.VISIBLE);
								}
							}

							progress.setVisibility(View.GONE);
							content.setVisibility(View.VISIBLE);
							// Reports the failed order on the shared ActivityAccess instance.
							ActivityAccess.getInstance().onOrderError(StoreIceActivity.CART);
						}
						else
						{
							// This branch runs only on success, so evaluateTime always receives
							// true here; the submission is reported once the order is sent.
							evaluateTime(success);
						}
						// Re-enabled for both outcomes, even while evaluateTime or finalizeRequest
						// is still running.
						submit.setEnabled(true);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				// Guests who are not global users, and global users with overridden
				// authentication, submit in a single background call without a remote credential
				// check or evaluateTime.
				new AsyncTask<Object, Object, Boolean>()
				{
					@Override
					protected void onPreExecute()
					{
						// Show the progress indicator
						content.setVisibility(View.GONE);
						progress.setVisibility(View.VISIBLE);
					}

					@Override
					protected Boolean doInBackground(Object... arg0)
					{
						// By default the name and room come from GuestUserInfo, not from the form.
						String name = GuestUserInfo.getInstance().guestName;
						String room = GuestUserInfo.getInstance().roomNo;

						// If auth is overriden, overwrite the name and room number
						if (useAuthentication && overrideAuthentication)
						{
							// With override, the name sent is the full name followed by the
							// arrival date in "MMM.dd.yy" form in parentheses, with a fixed room
							// value.
							name = nameField.getText().toString() + " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy").print(selectedArrivalDate) + ")";
							room =  "Unknown";
						}

						// Features that are turned off send empty strings, not null.
						String sms = GlobalSettings.getInstance().useSMSNotification ? smsField.getText().toString() : "";
						String smsProvider = GlobalSettings.getInstance().useSMSProvider ? findProviderByName() : "";
						String phone = StoreIceActivity.STORE_INFO.isGuestPhoneActive ? guestPhoneField.getText().toString() : "";

						// We can submit the order right away.
						orderComplete = StoreIceActivity.CART.submitOrder(name, room, sms, smsProvider, phone);
						// orderComplete is written here on the background thread and read on the
						// UI thread by the close button, the cart listener and submitOrder.
						return orderComplete;
					}

					@Override
					protected void onPostExecute(Boolean success)
					{
						// Success swaps the form for the confirmation and remembers the entered
						// guest details for the next order.
						if (success)
						{
							submit.setText(IceDescriptions.get("stores", "doneLabel"));
							progress.setVisibility(View.GONE);
							innerContent.setVisibility(View.GONE);
							confirmation.setVisibility(View.VISIBLE);
							content.setVisibility(View.VISIBLE);

							// Remember the entered guest details
							if (useAuthentication)
							{
								if (overrideAuthentication)
								{
									GuestUserInfo.getInstance().mAuthFullName = nameField.getText().toString();
									GuestUserInfo.getInstance().mAuthArrivalDate = selectedArrivalDate;
								}
								else
								{
									GuestUserInfo.getInstance().mAuthLastName = nameField.getText().toString();
									GuestUserInfo.getInstance().mAuthRoomNumber = roomField.getText().toString();
								}
							}

							IceCache.put(context, "deliveryLocation", StoreIceActivity.CART.deliverLocation);
							// The cached delivery location expires four hours after the trimmed
							// current time; the expiry is stored as a string.
							DateTime expireTime = IceCalendarManager.getTrimmedInstance().plusHours(4);
							IceLogger.d(TAG, "Writing expireTime :" + expireTime);
							IceCache.put(context, "deliveryExpiration", expireTime.toString());

							// Notify anybody watching the activity that the order has been submitted
							ActivityAccess.getInstance().onOrderSubmitted(StoreIceActivity.CART);
						}
						else
						{
							// Failure brings the form back with its contents unchanged, so the
							// guest can retry.
							progress.setVisibility(View.GONE);
							confirmation.setVisibility(View.GONE);
							innerContent.setVisibility(View.VISIBLE);
							content.setVisibility(View.VISIBLE);
							ActivityAccess.getInstance().onOrderError(StoreIceActivity.CART);
						}
						submit.setEnabled(true);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		else
		{
			submit.setEnabled(true);
		}
	}

	/**
	 * Validate the order date and time to make sure it falls within the opening hours and dates of the store.
	 * If it is an invalid time, the error field is set, and the date/time is not saved.
	 * @param dateTime The date and time you want to check.
	 * @return false if an item in the cart is unavailable at the given date and time, true otherwise.
	 */
	private boolean validateOrderDateAndTime(DateTime dateTime)
	{
		// Dining stores check each cart item's menu times for the day; all store types then treat
		// a date before the trimmed current time as accepted but not stored.
		StoreMenuTime itemDate;

		if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
		{
			// Loop through all items in the cart to make sure they can all be ordered at this time.
			// If the item is not available, the error message is displayed for the order date/time.
			DayOfWeek dayOfWeek = DayOfWeek.fromValue(dateTime.getDayOfWeek());
			// Every cart item must have a matching and valid menu time; the first item that fails
			// ends the check.
			for (StoreItem item: StoreIceActivity.CART.getItems())
			{
				// hadMenuTime records whether any entry matched the day; menuTimeValid records
				// whether one of those entries allows this time.
				boolean menuTimeValid = false;
				boolean hadMenuTime = false;
				for (int i = 0; i < item.itemAvailability.size(); i++)
				{
					itemDate = item.itemAvailability.get(i);

					// Stop at the first valid menu time.
					if (menuTimeValid) break;

					// An entry applies when its period is "DAILY" or equals the name of the
					// selected day.
					if (itemDate.period.equals("DAILY") || dayOfWeek.getName().equals(itemDate.period))
					{
						// Availability is decided by the cart for this entry; a later entry that
						// matches can still replace a false result.
						menuTimeValid = StoreIceActivity.CART.checkMenuTimeValid(dateTime, itemDate);
						hadMenuTime = true;
					}
				}

				// Stop checking the remaining items once an "upsell" item is reached.
				if (item.upsell)
				{
					// The upsell item itself and every item after it are not checked, even if one
					// of them has no matching menu time.
					break;
				}

				// With no matching entry, menuTimeValid is also false, so both the date and the
				// time errors appear; a matching day with no valid entry shows only the time
				// error.
				if (!hadMenuTime || !menuTimeValid)
				{
					// If there is no menu time matching a day, display the error message and be done with it.
					if (!hadMenuTime)
					{
						dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
						dateError.setVisibility(View.VISIBLE);
						time.setEnabled(false);
					}

					// If no time is valid, we can display the invalid time label
					// and not save the time for this item.
					if (!menuTimeValid)
					{
						timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
						timeError.setVisibility(View.VISIBLE);
					}

					// Leaves the cart's orderDateTime and the caller's selection unchanged.
					return false;
				}
			}
		}

		// A selected date in the past is accepted without being passed to the cart.
		DateTime nowDateTime = IceCalendarManager.getTrimmedInstance();
		// When the date-time lies before the trimmed current time, the method returns true
		// early. The errors are left as they are and the cart's order time is not changed.
		if (DateTimeComparator.getInstance().compare(dateTime, nowDateTime) < 0)
		{
			// Returns before the errors are cleared or the time field is enabled.
			return true;
		}

		// Now we know the time is valid, enable the time selector instead of keeping it disabled
		time.setEnabled(true);

		// Since the time is valid, hide all of the errors
		dateError.setVisibility(View.GONE);
		// Clears the errors from any earlier failed check.
		timeError.setVisibility(View.GONE);

		// Pass the time off to the cart as the delivery time.
		StoreIceActivity.CART.orderDateTime = dateTime;

		// The cart's orderDateTime now holds this value.
		return true;
	}

	/**
	 * Check if the order needs to be updated due to a time inconsistency after the
	 * request has been submitted.
	 */
	private void evaluateTime(final boolean completeSubmission)
	{
		// Earliest allowed delivery is the trimmed current time plus the cart's lead time in
		// minutes; a selection before this is moved forward.
		final DateTime earliestDeliveryTime = IceCalendarManager.getTrimmedInstance().plusMinutes(StoreIceActivity.CART.leadTime);
		// A null selection, as with automatic scheduling, goes straight to finalizeRequest.
		if (selectedDateTime != null && selectedDateTime.isBefore(earliestDeliveryTime))
		{
			// Without a delivery location the time is moved silently; with one, the guest must
			// confirm the new time in a dialog first.
			if (Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation))
			{
				int minute = earliestDeliveryTime.getMinuteOfHour();
				// Minutes needed to reach the next multiple of five after the earliest delivery
				// minute, always between 1 and 5. For minute 42 it is 40 + 5 - 42 = 3, and for
				// minute 45 it is 45 + 5 - 45 = 5.
				int remainder = ((minute / 5) * 5) + 5 - minute;
				// The earliest delivery time is moved up to the next five-minute mark; 10:42
				// becomes 10:45 and 10:45 becomes 10:50.
				selectedDateTime = earliestDeliveryTime.plusMinutes(remainder);
				// The adjusted time goes to the activity listeners and to the cart before
				// submission, so the order carries the new time.
				ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
				StoreIceActivity.CART.orderDateTime = selectedDateTime;

				finalizeRequest(completeSubmission);
			}
			else
			{
				// Lead time has changed, so display update time dialog.
				final IceDialog timeUpdateDialog = new IceDialog(getActivity());
				// In this branch the order is sent only from the confirm button, after the same
				// rounding as above.
				timeUpdateDialog.setMessage(IceDescriptions.get("request", "timeUpdatedText"));

				timeUpdateDialog.setGrayButton(IceDescriptions.get("request", "confirmLabel"));
				timeUpdateDialog.setGrayButtonClickListener(view -> {
                    timeUpdateDialog.dismiss();

                    // Same rounding as in the branch without a location: up to the next
                    // five-minute mark after the earliest delivery time.
                    int minute = earliestDeliveryTime.getMinuteOfHour();
                    int remainder = ((minute / 5) * 5) + 5 - minute;
                    selectedDateTime = earliestDeliveryTime.plusMinutes(remainder);
                    ActivityAccess.getInstance().onDeliveryTimeSelected(selectedDateTime);
                    StoreIceActivity.CART.orderDateTime = selectedDateTime;

                    finalizeRequest(completeSubmission);
                });

				// finalizeRequest runs only from the confirm button, so the progress bar stays
				// until it is pressed.
				timeUpdateDialog.show();
			}
		}
		else
		{
			// The selection is on or after the earliest delivery time, so it is submitted as it
			// is.
			finalizeRequest(completeSubmission);
		}
	}

	/**
	 * This method should only be called when the evaluateTime processing is complete
	 * and we are ready to finalize the request submission to the API.
	 */
	private void finalizeRequest(final boolean completeSubmission)
	{
		// We will now complete the submission if it has not been prevented.
		if (completeSubmission)
		{
			// Submit the order to the API, which can take time.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {

				// Runs on the thread pool. It is reached only from the credential-check route,
				// where the name and room fields were both assigned.
				String name = nameField.getText().toString();
				String room = roomField.getText().toString();
				String sms = GlobalSettings.getInstance().useSMSNotification ? smsField.getText().toString() : "";
				String smsProvider = GlobalSettings.getInstance().useSMSProvider ? findProviderByName() : "";
				String phone = StoreIceActivity.STORE_INFO.isGuestPhoneActive ? guestPhoneField.getText().toString() : "";

				// A blocking call made off the UI thread; its result sets orderComplete in the
				// same way as the direct route.
				final boolean success = StoreIceActivity.CART.submitOrder(name, room, sms, smsProvider, phone);
				orderComplete = success;
				// The fragment may have been detached while the call ran; then no UI update is
				// made.
				Activity activity = getActivity();
				if (activity != null)
				{
					if (success)
					{
						// Notify the user of success.
						activity.runOnUiThread(() -> {
                            // On success this matches the direct route: confirmation shown, guest
                            // details remembered, delivery cache written, submission reported.
                            submit.setText(IceDescriptions.get("stores", "doneLabel"));
                            progress.setVisibility(View.GONE);
                            innerContent.setVisibility(View.GONE);
                            confirmation.setVisibility(View.VISIBLE);
                            content.setVisibility(View.VISIBLE);

                            if (useAuthentication)
                            {
                                if (overrideAuthentication)
                                {
                                    GuestUserInfo.getInstance().mAuthFullName = nameField.getText().toString();
                                }
                                else
                                {
                                    GuestUserInfo.getInstance().mAuthLastName = nameField.getText().toString();
                                    GuestUserInfo.getInstance().mAuthRoomNumber = roomField.getText().toString();
                                }
                            }

                            // The cached delivery location expires four hours after the trimmed
                            // current time, as in the direct route.
                            IceCache.put(context, "deliveryLocation", StoreIceActivity.CART.deliverLocation);
                            DateTime expireTime = IceCalendarManager.getTrimmedInstance().plusHours(4);
                            IceLogger.d(TAG, "Writing expireTime :" + expireTime);
                            IceCache.put(context, "deliveryExpiration", expireTime.toString());
                            ActivityAccess.getInstance().onOrderSubmitted(StoreIceActivity.CART);
                        });
					}
					else
					{
						// On failure the form comes back with its contents for a retry, and the
						// error is reported.
						activity.runOnUiThread(() -> {
                            ActivityAccess.getInstance().onOrderError(StoreIceActivity.CART);
                            progress.setVisibility(View.GONE);
                            innerContent.setVisibility(View.VISIBLE);
                            confirmation.setVisibility(View.GONE);
                            content.setVisibility(View.VISIBLE);
                        });
					}
				}
			});
		}
	}

	/**
	 * Computes the time window in which every cart item is available on the selected day and
	 * passes it, with the cart's lead time, to the picker. The caller makes sure selectedDateTime
	 * is not null.
	 */
	private void setTimePickerTimeRestrictions(TimePicker timePicker)
	{
		DateTime earliestAvailableTime = null;
		DateTime latestAvailableTime = null;

		// Figure out the day of week so we know which times we're interested in.
		DayOfWeek dayOfWeek = DayOfWeek.fromValue(selectedDateTime.getDayOfWeek());

		// The start becomes the latest start time and the end becomes the earliest end time. With
		// 7:00 AM–11:00 AM and 9:00 AM–2:00 PM, the window is 9:00 AM to 11:00 AM.
		for (StoreItem item: StoreIceActivity.CART.getItems())
		{
			for (StoreMenuTime menuTime: item.itemAvailability)
			{
				if (menuTime.period.equals("DAILY") || dayOfWeek.getName().equals(menuTime.period))
				{
					if (earliestAvailableTime == null)
					{
						// The first matching entry sets the start; later ones replace it only when
						// they start later.
						earliestAvailableTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.startTime);
					}
					else if (IceCalendarManager.getDateTimeFormatWithLocale("h:mm a").parseDateTime(menuTime.startTime)
							.withYear(selectedDateTime.getYear())
							.withDayOfYear(selectedDateTime.getDayOfYear())
							.isAfter(earliestAvailableTime
									.withYear(selectedDateTime.getYear())
									.withDayOfYear(selectedDateTime.getDayOfYear())))
					{
						earliestAvailableTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.startTime);
					}

					// The end starts from the first matching entry; later ones replace it only
					// when they end earlier.
					if (latestAvailableTime == null)
					{
						latestAvailableTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.endTime);
					}
					else if (IceCalendarManager.getDateTimeFormatWithLocale("h:mm a").parseDateTime(menuTime.endTime)
							.withYear(selectedDateTime.getYear())
							.withDayOfYear(selectedDateTime.getDayOfYear())
							.isBefore(latestAvailableTime
									.withYear(selectedDateTime.getYear())
									.withDayOfYear(selectedDateTime.getDayOfYear())))
					{
						latestAvailableTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.endTime);
					}
				}
			}
		}

		// With no matching menu time there is no window. Another day gets no restrictions; today
		// is limited to the trimmed current time up to 23:59.
		if (earliestAvailableTime == null || latestAvailableTime == null)
		{
			// Without menu times, the picker is only restricted when the selected day is today.
			DateTime trimmedNow = IceCalendarManager.getTrimmedInstance();
			if (selectedDateTime.getYear() != trimmedNow.getYear() || selectedDateTime.getDayOfYear() != trimmedNow.getDayOfYear())
			{
				return;
			}

			// Restrict the times to be later than the trimmed "now"
			timePicker.restrictedStartTime = trimmedNow;
			timePicker.restrictedEndTime = trimmedNow.withTime(23, 59, 0, 0);
			timePicker.leadTime = StoreIceActivity.CART.leadTime;

			timePicker.setTimeRestrictions();
			return;
		}

		// The parsed times carry only hour and minute, which are copied onto the selected date to
		// form the bounds.
		DateTime startTime = selectedDateTime.withHourOfDay(earliestAvailableTime.getHourOfDay()).withMinuteOfHour(earliestAvailableTime.getMinuteOfHour());
		DateTime endTime = selectedDateTime.withHourOfDay(latestAvailableTime.getHourOfDay()).withMinuteOfHour(latestAvailableTime.getMinuteOfHour());

		timePicker.restrictedStartTime = startTime;
		timePicker.restrictedEndTime = endTime;
		timePicker.leadTime = StoreIceActivity.CART.leadTime;
		// Applies the bounds and lead time set just above.
		timePicker.setTimeRestrictions();
	}

	/**
	 * Helper method to find the id of the selected provider.
	 * @return The id of the provider whose name matches the selected provider. An empty
	 * string if no such provider was found.
	 */
	private String findProviderByName()
	{
		// Linear search through the loaded providers. With no list or no match it returns an empty
		// string, which is what gets submitted as the provider.
		if (providers != null)
		{
			for (SMSProvider provider : providers)
			{
				// Names are compared exactly, and the first provider with a matching name wins.
				if (provider.name.equals(selectedProvider))
				{
					return provider.id;
				}
			}
		}
		return "";
	}
}
