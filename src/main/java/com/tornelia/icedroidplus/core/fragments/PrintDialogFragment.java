/*
 * Shows a dialog that finds nearby network printers and prints a captured picture to one of them.
 * Creating the view starts a location request, and the location listener stores the fix and starts
 * a background directory search whose results fill the printer list. Tapping a printer switches to
 * an email form. A valid address then renders the picture to a PNG in the cache directory and
 * uploads it as a multipart form. The printers, selected printer and last location fields carry
 * state between these steps, and every outcome ends in the message layout with only the close
 * button left.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.PrinterAdapter;
import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.xml.PrinterOnXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PrintDialogFragment extends BaseIceDialogFragment
{
	public    static final String TAG          = "PrintDialogFragment";

	/**
	 * Receives the result of the location request started in onCreateView. A null location means
	 * no fix was available, so the dialog goes straight to its ending message instead of
	 * searching.
	 */
	private IceLocationManager.OnLocationRetrievedListener locationListener = new IceLocationManager.OnLocationRetrievedListener()
	{
		@Override
		public void locationRetrieved(Location location)
		{
			if(location != null)
			{
				// Must be stored before searchForPrinters runs, because the background task reads
				// lastLocation to build the geoLocation query.
				lastLocation = location;

				searchForPrinters();
			}
			else if(getActivity() != null)
			{
				// The message touches views, so it is posted to the UI thread rather than run on
				// whatever thread delivers the callback.
				getActivity().runOnUiThread(()->
				{
					displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnErrorLocationServices"));
				});
			}
		}
	};

	private ImageButton            close;
	private ButtonPlus             print;
	private ImageButton            back;

	//Print Layout
	private ProgressBar            progress;
	private ListView               printerList;

	//Email Layout
	private LinearLayout           emailLayout;
	private TextViewPlus           emailHeader;
	private EditTextPlus           email;

	private TextViewPlus           emailError;

	//Message Layout
	private TextViewPlus           messageLabel;
	private LinearLayout           messageLayout;

	//Member vars
	private Picture                picture;
	/**
	 * Set only by the location listener; null until the first non-null fix arrives.
	 */
	private Location			   lastLocation;

	/**
	 * Filled on the search worker thread and read on the UI thread; its order matches the adapter
	 * rows, so a list position indexes straight into it.
	 */
	private List<PrinterOnInfo>    printers;
	/**
	 * Set when a row is tapped and cleared by back, so a print can only be submitted after a
	 * printer has been chosen.
	 */
	private PrinterOnInfo		   selectedPrinter;

	public PrintDialogFragment()
	{
		super();
	}

	/**
	 * The only constructor that sets picture; the no-argument one leaves it null.
	 */
	public PrintDialogFragment(Picture picture)
	{
		this.picture = picture;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, R.layout.print_dialog_fragment_layout);

		//Set parameters
		WindowManager.LayoutParams parameters = getDialog().getWindow().getAttributes();

		int width  = getActivity().getResources().getInteger(R.integer.print_dialog_width);
		int height = getActivity().getResources().getInteger(R.integer.print_dialog_height);

		// Converts the dp sizes from resources into pixels for the window; for example, a width of
		// 400 with a display density of 2.0 gives 800 px.
		parameters.width   = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getActivity().getResources().getDisplayMetrics());
		parameters.height  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getActivity().getResources().getDisplayMetrics());
		parameters.dimAmount = 0.8f;

		getDialog().getWindow().setAttributes(parameters);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().setCanceledOnTouchOutside(true);

		view.setLayoutParams(parameters);

		// Called after the window is configured; the listener result drives the rest of the flow.
		IceLocationManager.getInstance().getLocation(getActivity(), locationListener);

		return view;
	}


	@Override
	protected void loadFragment()
	{
		//Keep copy of parent view
		View parentLayout = view;

		//Header
		parentLayout.findViewById(R.id.printdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));

		close = (ImageButton) parentLayout.findViewById(R.id.printdialog_close);
		close.setImageDrawable(mTheme.closePressedSelector(context));

		back = (ImageButton) parentLayout.findViewById(R.id.printdialog_back);
		back.setImageDrawable(mTheme.navBackButtonSelector(context));

		print = (ButtonPlus)parentLayout.findViewById(R.id.printdialog_print);
		print.setBackground(mTheme.rectRoundCornerActiveColor(context));

		progress    = (ProgressBar)parentLayout.findViewById(R.id.printdialog_progress);
		printerList = (ListView)parentLayout.findViewById(R.id.printdialog_printerlist);
		printerList.setSelector(mTheme.profileListItemSelector(context));

		emailLayout = (LinearLayout)parentLayout.findViewById(R.id.printdialog_emaillayout);
		emailHeader = (TextViewPlus)parentLayout.findViewById(R.id.printdialog_emailheader);

		email		= (EditTextPlus)parentLayout.findViewById(R.id.printdialog_emailaddress);
		email.setBackground(mTheme.fieldBgSelector(context));
		email.setHintTextColor(mTheme.textHintSelector(context));

		emailError  = (TextViewPlus)parentLayout.findViewById(R.id.printdialog_emailerror);

		messageLayout = (LinearLayout)parentLayout.findViewById(R.id.printdialog_messageLayout);
		messageLabel  = (TextViewPlus)parentLayout.findViewById(R.id.printdialog_message);

		//Set listeners
		close.setOnClickListener(v->
		{
			dismiss();
		});

		// Returns from the email form to the printer list, and puts the print button back in its
		// hidden, disabled, half-transparent state.
		back.setOnClickListener(v->
		{
			back.setVisibility(View.GONE);
			close.setVisibility(View.VISIBLE);

			emailLayout.setVisibility(View.GONE);
			printerList.setVisibility(View.VISIBLE);

			print.setVisibility(View.INVISIBLE);
			print.setAlpha(0.5f);
			print.setEnabled(false);

			emailError.setVisibility(View.INVISIBLE);

			selectedPrinter = null;
		});

		// Switches from the list to the email form and enables printing for the tapped row.
		printerList.setOnItemClickListener((adapter, view, position, id)->
		{
			close.setVisibility(View.GONE);
			back.setVisibility(View.VISIBLE);

			printerList.setVisibility(View.GONE);
			emailLayout.setVisibility(View.VISIBLE);

			print.setAlpha(1.0f);
			print.setEnabled(true);
			print.setVisibility(View.VISIBLE);

			selectedPrinter = printers.get(position);
		});

		// Inputs are locked before the upload so the job cannot be submitted twice or the screen
		// left mid-request; close stays visible.
		print.setOnClickListener(v->
		{
			if(valid())
			{
				print.setEnabled(false);
				print.setAlpha(0.5f);
				back.setEnabled(false);
				back.setAlpha(0.5f);
				back.setVisibility(View.INVISIBLE);
				close.setVisibility(View.VISIBLE);

				emailLayout.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);

				submitPrintJob();
			}
		});

		// Clears the validation error as soon as the user returns to the field to correct it.
		email.setOnFocusChangeListener((v,hasFocus)->
		{
			if(hasFocus)
			{
				emailError.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	protected void setIceDescriptions()
	{
		emailHeader.setText(IceDescriptions.get("printer", "printerOnUserEmailLabel"));
		print.setText(IceDescriptions.get("printer", "printerOnPrintButtonLabel"));
		email.setHint(IceDescriptions.get("printer", "printerOnUserEmailHint"));
	}

	/**
	 * Queries the printer directory for printers within the configured radius of lastLocation on a
	 * pool thread, then shows either the list or an error message.
	 */
	private void searchForPrinters()
	{
		new AsyncTask<Object, Object, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object[] objects)
			{
				Activity activity = getActivity();

				// With no activity the fragment is detached, so the search is skipped and the
				// failure message path runs.
				if(activity == null)
				{
					return false;
				}
				else
				{
					// The query is built by appending parameters to the endpoint; the API key and
					// search radius come from GlobalSettings.
					String POSTADDR = "https://www.printeron.net/DirSearch";

					// PrinterOn DirSearch API call:
					POSTADDR += "?ponAPIfunc=DirSearch";

					// Goal: find PrinterOn-enabled printers near the last known geolocation
					POSTADDR += "&clientAPIver=1.4.1";

					POSTADDR += "&clientSWKey=" + GlobalSettings.getInstance().rsPrinterOnApiKey;

					POSTADDR += "&clientSWName=Intelity";

					POSTADDR += "&clientSWVer=4.20.2";

					// Latitude and longitude are joined with a comma, e.g. 45.5 and -73.6 give
					// geoLocation=45.5,-73.6.
					POSTADDR += "&geoLocation=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude();

					POSTADDR += "&geoProximity=" + GlobalSettings.getInstance().printerOnSearchRadius;

					POSTADDR += "&geoProximityUnits=km";

					ServiceResponse response = Utility.post(POSTADDR, null, "application/xml", true);

					IceLogger.d(TAG, "PrinterOn DirSearch response: " + response);

					printers = PrinterOnXmlParser.parseDirSearchXmlResponse(response.mResponse);

					// A null or empty parse result is treated the same as a failed request.
					if(printers == null || printers.size() == 0)
					{
						return false;
					}
					else
					{
						return true;
					}
				}
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				// Runs on the UI thread, so building the adapter and swapping the progress bar for
				// the list is done here.
				if(success)
				{
					printerList.setAdapter(new PrinterAdapter(getActivity(), printers));
					printerList.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
				}
				else
				{
					displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnErrorLocatingPrinters"));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Puts the dialog into its final state: every working view is hidden and only the message and
	 * close button remain. print uses INVISIBLE so it keeps its layout space.
	 */
	private void displayDialogEndingMessage(String message)
	{
		progress.setVisibility(View.GONE);

		printerList.setVisibility(View.GONE);

		emailLayout.setVisibility(View.GONE);

		back.setVisibility(View.GONE);
		print.setVisibility(View.INVISIBLE);

		messageLabel.setText(message);
		close.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Renders the picture to a PNG, uploads it with the user's email and the selected printer's
	 * id, and reports whether the service accepted the job.
	 */
	private void submitPrintJob()
	{
		// The same cache file name is used for every job, so each print overwrites the previous
		// image.
		final File file = new File(getActivity().getCacheDir(), "print.png");

		new AsyncTask<Object, Object, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object[] objects)
			{
				try
				{
					Bitmap bitmap = IceImageManager.getInstance().convertPictureToBitmap(picture);

					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					// The stream is closed before the file is attached, so the request body reads
					// the complete image.
					out.close();

					// The image goes in the documentURI part as a file upload; the other parts are
					// plain form fields identifying the client, user and destination printer.
					MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
									  .addFormDataPart("docAPIfunc", "DocProcess")
									  .addFormDataPart("clientSWKey", GlobalSettings.getInstance().rsPrinterOnApiKey)
									  .addFormDataPart("clientSWName", "Intelity")
									  .addFormDataPart("clientSWVer", "4.20.2-15-google")
									  .addFormDataPart("userEmail", email.getText().toString())
									  .addFormDataPart("jobDestination", selectedPrinter.printerId)
									  .addFormDataPart("fileName", "print.png")
									  .addFormDataPart("mimeType", "image/png")
									  .addFormDataPart("documentURI", file.getName(), RequestBody.create(file, MediaType.parse("image/png"))).build();

					ServiceResponse response = Utility.sendMultiPartPost("https://www.printeron.net/DocApi", requestBody);

					// Success requires all three: a response, an HTTP 200 status, and a body that
					// the parser reports as a successful job. Anything else falls through to
					// false.
					if(response != null)
					{
						if(response.mResponseCode == 200)
						{
							String result = response.mResponse;

							IceLogger.d(TAG, "PrinterOn DocProcess response:" + result);

							if(PrinterOnXmlParser.isDocProcessSuccessful(result))
							{
								return true;
							}
						}
					}
				}
				catch(Exception e)
				{
					// Any failure in rendering, file writing or upload is logged and reported as a
					// print error, not thrown.
					IceLogger.e(TAG, "Parsing failure", e);
				}

				return false;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				// Both outcomes end the dialog; only the message text differs.
				if(success)
				{
					displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnPrintJobQueuedText"));
				}
				else
				{
					displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnPrinterErrorText"));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Rejects an empty or malformed address and shows the error text under the field; the print
	 * click listener submits only when this returns true.
	 */
	private boolean valid()
	{
		if(IceValidator.isFieldEmpty(email) || !IceValidator.isEmailValid(email))
		{
			emailError.setText(IceDescriptions.get("printer", "printerOnUserEmailInvalidText"));
			emailError.setVisibility(View.VISIBLE);
			return false;
		}

		return true;
	}

}
