/*
 * Edits the date and company filter that belongs to a DailyEventsFragment, writing each choice
 * straight into that parent's fields. parentFragment must be set before loadFragment runs, because
 * every field it shows is read from there. The date and company fields each open a focusable popup
 * picker centred on the field, and picking a value updates both the text and the parent's
 * selection. Done asks the parent to reload its events and then pops this fragment off the back
 * stack.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.CompanyInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;

public class DailyEventsFilterFragment extends BaseIceFragment
{
	public static final String TAG = "DailyEventsFilterFragment";
	/**
	 * Shared state: this fragment reads and writes selectedDate, selectedCompany and companyNames
	 * on this object directly.
	 */
	public DailyEventsFragment parentFragment;

	/**
	 * One listener serves both the date text and the calendar icon, so either opens the same
	 * popup.
	 */
	private View.OnClickListener dateFieldClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	 
			View popupView = inflater.inflate (R.layout.date_picker_popup_layout, null);
			int w = getActivity().getResources().getInteger( R.integer.date_picker_popup_width );
			int h = getActivity().getResources().getInteger( R.integer.date_picker_popup_height );
			// The popup size comes from integer dp resources; for example, 320 dp at a density of
			// 2.0 gives 640 px.
			int width = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, w, getActivity().getResources().getDisplayMetrics() );
			int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, h, getActivity().getResources().getDisplayMetrics() );
			// The last argument makes the popup focusable, so it takes input until it is
			// dismissed.
			final PopupWindow popupWindow = new PopupWindow( popupView, width, height, true );
			DatePicker picker = (DatePicker) popupView.findViewById(R.id.datePickerPopupLayout_datePicker);
			// Dates up to 100 years after the trimmed current date can be picked.
			picker.setLastAvailableDay( IceCalendarManager.getTrimmedInstance().plusYears( 100 ) );
			picker.build();
			// The picker opens on the parent's current date, and build() must come before this
			// call.
			picker.setDate( parentFragment.selectedDate );
			// Each date change updates the shown text and the parent's date, then closes the
			// popup; nothing reloads until Done is pressed.
			picker.setOnDateChangedListener( () ->
			{
				date.setText( IceCalendarManager.printDateTimeForDisplay( picker.selectedDate, parentFragment.dateFormat ) );
				parentFragment.selectedDate = picker.selectedDate;
				popupWindow.dismiss();
			});
			popupWindow.setClippingEnabled( false );
			popupWindow.showAtLocation( date, Gravity.CENTER, 0, 0 );
		}
	};
	private TextViewPlus dateHeader;
	private TextViewPlus date;
	private TextViewPlus companyHeader;
	private TextViewPlus company;
	private ButtonPlus done;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState )
	{
		return super.onCreateView( inflater, parent, R.layout.daily_events_filter_fragment_layout );
	}

	@Override
	protected void loadFragment()
	{
		this.view.findViewById( R.id.dailyeventsfilter_header )
		         .setBackground( mTheme.colorHeaderBgGradient( context ) );
		((TextViewPlus) this.view.findViewById( R.id.dailyeventsfilter_title )).setText( parentFragment.title );
		dateHeader = (TextViewPlus) this.view.findViewById( R.id.dailyeventsfilter_dateheader );
		LinearLayout dateContainer = (LinearLayout) this.view.findViewById( R.id.dailyeventsfilter_date_layout );
		date = (TextViewPlus) this.view.findViewById( R.id.dailyeventsfilter_date );
		dateContainer.setBackground( mTheme.rectRoundCornerGradientForm( context ) );
		date.setHintTextColor( mTheme.textHintSelector( context ) );
		// The parent's dateFormat sets the display format, both here and in the popup callback.
		date.setText( IceCalendarManager.printDateTimeForDisplay(parentFragment.selectedDate, parentFragment.dateFormat) );
		date.setOnClickListener( dateFieldClickListener );
		((ImageView) this.view.findViewById( R.id.imgDatePicker )).setOnClickListener(dateFieldClickListener);
		companyHeader = (TextViewPlus) this.view.findViewById( R.id.dailyeventsfilter_companyheader );
		company = (TextViewPlus) this.view.findViewById( R.id.dailyeventsfilter_company );
		company.setBackground( mTheme.rectRoundCornerGradientForm( context ) );
		company.setHintTextColor( mTheme.textHintSelector( context ) );
		company.setText( parentFragment.selectedCompany.companyName );
		company.setOnClickListener( clicked ->
		{
			LayoutInflater mainFrame = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	 
			View popupView = mainFrame.inflate (R.layout.options_picker_popup_layout, null, false);
			int w = getActivity().getResources().getInteger( R.integer.option_picker_popup_width );
			int h = getActivity().getResources().getInteger( R.integer.option_picker_popup_height );
			int width = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, w, getActivity().getResources().getDisplayMetrics() );
			int height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, h, getActivity().getResources().getDisplayMetrics() );
			final PopupWindow popupWindow = new PopupWindow( popupView, width, height, true);
			OptionsPicker picker = (OptionsPicker) popupView.findViewById( R.id.optionspicker_picker );
			// The adapter gets the company names and the currently shown name, so the picker opens
			// on the current company.
			OptionsListAdapter optionsAdapter = new OptionsListAdapter( getActivity(), parentFragment.companyNames, company.getText().toString());
			picker.setListAdapter( optionsAdapter, optionsAdapter.getSelectedPosition() );
			picker.setOnOptionSelectedListenerListener( option ->
			{
				// Looks up the chosen name in companyData and keeps the first match; if no name
				// matches, selectedCompany stays unchanged even though the text shows the new
				// option.
				for (CompanyInfo info : parentFragment.companyData )
				{
					if ( info.companyName.equals( option ) )
					{
						parentFragment.selectedCompany = info;
						break;
					}
				}
				company.setText( option );
				popupWindow.dismiss();
			});
			popupWindow.setClippingEnabled( false );
			popupWindow.showAtLocation( company, Gravity.CENTER, 0, 0 );
		} );
		done = (ButtonPlus) this.view.findViewById( R.id.dailyeventsfilter_done );
		done.setBackground( mTheme.rectRoundCornerActiveColor( context ) );
		done.setOnClickListener( clicked ->
		{
			// Events are reloaded with the selections already stored on the parent, and then this
			// filter screen is removed at once.
			parentFragment.loadEvents();
			getFragmentManager().popBackStackImmediate();
		} );
		// Rebuilds the name list from companyData each time the fragment loads, in the same order,
		// so names match the list the company picker reads when clicked.
		parentFragment.companyNames = new ArrayList<>();
		for ( CompanyInfo info : parentFragment.companyData )
		{
			parentFragment.companyNames.add( info.companyName );
		}
	}

	@Override
	protected void setIceDescriptions()
	{
		dateHeader.setText( IceDescriptions.get( "dailyevents", "dateLabel" ) );
		companyHeader.setText( IceDescriptions.get( "dailyevents", "companyLabel" ) );
		done.setText( IceDescriptions.get( "dailyevents", "doneLabel" ) );
	}
}
