/*
 * Shows a dialog that loads a list of postcards from a guest web service, presents them as
 * tappable thumbnails, and shows the large image of the chosen one in an image switcher. After
 * checking the recipient and sender emails, both names and the message, it posts them with the
 * chosen card's large image URL to a send endpoint. onCreate reads the postcard id, onCreateView
 * sizes the window, and loadFragment binds the views and ends by starting the load task. The click
 * listener, the load task and the submit task share selectedImage. The submit task also reads
 * messageSubject, which setIceDescriptions fills.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher.ViewFactory;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.PostCard;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

public class PostCardDialogFragment extends BaseIceDialogFragment {

	public static final String TAG = "PostCardDialogFragment";

	/**
	 * Taken from the "id" argument and sent as postCardId in the GetPostCard request; stays null
	 * when the fragment has no arguments.
	 */
	private String postCardId;
	/**
	 * Written by the load task on a background thread and read on the UI thread by
	 * buildPostCardImageViews, which runs only after that task reports success.
	 */
	private List<PostCard> postCardList;

	private LinearLayout content;
	private ProgressBar progress;

	private TextViewPlus title;
	private TextViewPlus toLabel;
	private TextViewPlus fromLabel;
	private EditTextPlus toField;
	private EditTextPlus fromField;
	private LinearLayout imagePickerLayout;
	private EditTextPlus messageField;
	private LinearLayout responseMessageLayout;
	private TextViewPlus responseMessage;
	private ButtonPlus submit;
	private ImageSwitcher imageSwitcher;
	private EditTextPlus userEmail;
	private TextViewPlus userEmailTitle;
	private EditTextPlus recipientEmail;
	private TextViewPlus recipientEmailTitle;

	/**
	 * Not bound to any view: setIceDescriptions fills it and the submit task sends it as the
	 * subject.
	 */
	private String messageSubject;
	private TextViewPlus recipientEmailError;
	private TextViewPlus userEmailError;
	private TextViewPlus toFieldError;
	private TextViewPlus fromFieldError;
	private TextViewPlus messageFieldError;

	/**
	 * The highlighted thumbnail. Its tag is the PostCard whose large image URL is submitted, and
	 * the download callback checks it before showing a result.
	 */
	private ImageView selectedImage;

	/**
	 * Assigned before loadPostCardDialogContent starts, so it is set before any thumbnail asks it
	 * for an image.
	 */
	private IceImageManager imageManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments postCardId stays null and the load request is still made with it.
		if (getArguments() != null) {
			this.postCardId = getArguments().getString("id");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		super.onCreateView(inflater, R.layout.post_card_dialog_fragment_layout);

		LayoutParams layoutParams = getDialog().getWindow().getAttributes();

		// Tablets get a fixed size from integer resources read as dp and converted to pixels: for
		// example 600 dp at a density of 2.0 gives 1200 px. Phones get the display size in pixels.
		if (Utility.isTabletDevice(getActivity())) {
			int width = getActivity().getResources().getInteger(R.integer.post_card_dialog_width);
			int height = getActivity().getResources().getInteger(R.integer.post_card_dialog_height);

			layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					width, getActivity().getResources().getDisplayMetrics());
			layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					height, getActivity().getResources().getDisplayMetrics());
			layoutParams.dimAmount = 0.8f;
		} else {
			// Through these variables, layoutParams.width receives the display's widthPixels and
			// layoutParams.height its heightPixels. With COMPLEX_UNIT_PX, applyDimension returns
			// the value unchanged, so the dialog covers the whole screen.
			int height = getActivity().getResources().getDisplayMetrics().widthPixels;
			int width = getActivity().getResources().getDisplayMetrics().heightPixels;

			layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					height, getActivity().getResources().getDisplayMetrics());
			layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
					width, getActivity().getResources().getDisplayMetrics());
			layoutParams.dimAmount = 0.8f;

		}

		// The edited attributes are applied to the window here; the size and dim amount set above
		// take effect through this call.
		getDialog().getWindow().setAttributes(layoutParams);
		getDialog().getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
		// ADJUST_PAN moves the window so the focused field stays visible when the soft keyboard
		// opens, instead of resizing the layout.
		getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Touches outside do not dismiss the dialog. On tablets the close button wired below
		// dismisses it.
		getDialog().setCanceledOnTouchOutside(false);
		this.view.setLayoutParams(layoutParams);

		return this.view;
	}

	@Override
	protected void loadFragment() {
		view.findViewById(R.id.postcarddialog_header).setBackground(
				mTheme.colorHeaderBgGradient(context));
		view.findViewById(R.id.postcarddialog_imagepickerscroll).setBackground(
				mTheme.postcardScrollviewGradient(context));

		submit = (ButtonPlus) view.findViewById(R.id.postcarddialog_submit);
		submit.setBackground(mTheme.rectRoundCornerActiveColor(context));
		progress = (ProgressBar) view.findViewById(R.id.postcarddialog_progress);

		content = (LinearLayout) view.findViewById(R.id.postcarddialog_content);

		userEmailError = (TextViewPlus) view.findViewById(R.id.postcarddialog_useremailerror);

		userEmail = (EditTextPlus) view.findViewById(R.id.postcarddialog_useremail);
		userEmail.setBackground(mTheme.fieldBgSelector(context));
		userEmail.setHintTextColor(mTheme.textHintSelector(context));

		userEmailTitle = (TextViewPlus) view.findViewById(R.id.postcarddialog_useremailtitle);

		recipientEmailError = (TextViewPlus) view
				.findViewById(R.id.postcarddialog_recipientemailerror);

		recipientEmail = (EditTextPlus) view.findViewById(R.id.postcarddialog_recipientemail);
		recipientEmail.setBackground(mTheme.fieldBgSelector(context));
		recipientEmail.setHintTextColor(mTheme.textHintSelector(context));

		recipientEmailTitle = (TextViewPlus) view
				.findViewById(R.id.postcarddialog_recipientemailtitle);

		title = (TextViewPlus) view.findViewById(R.id.postcarddialog_title);
		fromField = (EditTextPlus) view.findViewById(R.id.postcarddialog_fromfield);
		fromLabel = (TextViewPlus) view.findViewById(R.id.postcarddialog_fromlabel);
		toField = (EditTextPlus) view.findViewById(R.id.postcarddialog_tofield);
		toLabel = (TextViewPlus) view.findViewById(R.id.postcarddialog_tolabel);
		imagePickerLayout = (LinearLayout) view.findViewById(R.id.postcarddialog_imagepickerlayout);

		messageField = (EditTextPlus) view.findViewById(R.id.postcarddialog_messagebodyfield);
		messageField.setHintTextColor(mTheme.textHintSelector(context));

		responseMessageLayout = (LinearLayout) view
				.findViewById(R.id.postcarddialog_responsemessagelayout);
		responseMessage = (TextViewPlus) view.findViewById(R.id.postcarddialog_responsemessage);

		toFieldError = (TextViewPlus) view.findViewById(R.id.postcarddialog_tofielderror);
		fromFieldError = (TextViewPlus) view.findViewById(R.id.postcarddialog_fromfielderror);
		messageFieldError = (TextViewPlus) view.findViewById(R.id.postcarddialog_messagefielderror);

		// Large images cross-fade when the selection changes, using the platform's fade
		// animations.
		imageSwitcher = (ImageSwitcher) view.findViewById(R.id.postcarddialog_imageswitcher);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
				android.R.anim.fade_out));

		// Builds the views the switcher alternates between. On tablets they fill the container. On
		// phones they are square with the viewport width as the side: a width of 360.4 rounds to a
		// 360 by 360 view.
		imageSwitcher.setFactory(new ViewFactory() {

			public View makeView() {
				ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				FrameLayout.LayoutParams imageParams;
				if (Utility.isTabletDevice(context)) {
					imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
				} else {
					imageParams = new FrameLayout.LayoutParams(
							Math.round(Utility.getViewportWidth(context)),
							Math.round(Utility.getViewportWidth(context)));
				}

				imageView.setLayoutParams(imageParams);
				return imageView;
			}
		});

		// Only tablets wire the close button. Phones instead give the submit container the header
		// gradient.
		if (Utility.isTabletDevice(getActivity())) {
			ImageButton close = (ImageButton) view.findViewById(R.id.postcarddialog_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} else {
			view.findViewById(R.id.postcarddialog_submitcontainer).setBackground(
					mTheme.colorHeaderBgGradient(context));
		}

		// Each field's focus listener hides that field's error when it gains focus. Email errors
		// become INVISIBLE, keeping their space, while the name and message errors become GONE.
		userEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					userEmailError.setVisibility(View.INVISIBLE);
				}

			}
		});

		recipientEmail.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					recipientEmailError.setVisibility(View.INVISIBLE);
				}

			}
		});

		toField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					toFieldError.setVisibility(View.GONE);
				}
			}
		});

		// Tapping the "required" label moves focus to its field. That fires the field's focus
		// listener, which hides the label.
		toFieldError.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toField.requestFocus();
			}
		});

		// valid() hides an empty message field and shows its error in its place, so gaining focus
		// restores both views.
		messageField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					messageFieldError.setVisibility(View.GONE);
					messageField.setVisibility(View.VISIBLE);
				}
			}
		});
		// While the message field is GONE it cannot be tapped, so tapping this label is how the
		// user gets back to typing.
		messageFieldError.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				messageFieldError.setVisibility(View.GONE);
				messageField.setVisibility(View.VISIBLE);
				messageField.requestFocus();
			}
		});

		fromField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					fromFieldError.setVisibility(View.GONE);
				}
			}
		});
		fromFieldError.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				fromField.requestFocus();
			}
		});

		// Submission starts only when every check passes; otherwise valid() has already shown the
		// errors.
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (valid()) {
					submitPostCard();
				}
			}
		});

		imageManager = IceImageManager.getInstance();

		// Called last so that every view and imageManager are bound before the task's
		// onPostExecute uses them.
		loadPostCardDialogContent();

	}

	@Override
	protected void setIceDescriptions() {
		submit.setText(IceDescriptions.get("postcard", "submitLabel"));
		// The To and From labels get " :" appended to the looked-up text.
		toLabel.setText(IceDescriptions.get("postcard", "toLabel") + " :");
		fromLabel.setText(IceDescriptions.get("postcard", "fromLabel") + " :");
		recipientEmailTitle.setText(IceDescriptions.get("postcard", "recipientEmailLabel"));
		userEmailTitle.setText(IceDescriptions.get("postcard", "userEmailLabel"));
		messageSubject = IceDescriptions.get("postcard", "subject");
		messageField.setHint(IceDescriptions.get("postcard", "messageHint"));

		// The three name and message error labels always read "required". The email error labels
		// get their text set in valid(), because it varies.
		toFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
		fromFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
		messageFieldError.setText(IceDescriptions.get("global", "requiredLabel"));

		// The title key depends on the device type: "title" on tablets, "mobileTitle" on phones.
		if (Utility.isTabletDevice(getActivity())) {
			title.setText(IceDescriptions.get("postcard", "title"));
		} else {
			title.setText(IceDescriptions.get("postcard", "mobileTitle"));
		}
	}

	private void loadPostCardDialogContent() {

		AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... args) {
				JSONBuilder json = new JSONBuilder();
				json.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				json.addField("postCardId", postCardId);

				ServiceResponse result = Utility.post(GlobalSettings.getInstance().icsUrl
						+ "WSGuestService.asmx/GetPostCard", json.toString());

				if (!result.success()) {
					return false;
				}

				postCardList = PostCard.parseJsonList(result.mResponse);

				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// The form is shown only if the request succeeded and at least one thumbnail was
				// built. A null list (activity gone) or an empty one falls through to the
				// retrieval error below.
				if (success) {
					List<ImageView> imageList = buildPostCardImageViews();
					if (imageList != null && imageList.size() > 0) {
						for (ImageView imageView : imageList) {
							imagePickerLayout.addView(imageView);
						}

						// The first thumbnail is selected through performClick, so the same
						// listener highlights it and loads its large image. Sound effects are off
						// only for this programmatic click, so the user hears no click sound.
						if (imagePickerLayout.getChildCount() > 0) {
							ImageView selectedImageView = (ImageView) imagePickerLayout
									.getChildAt(0);
							selectedImageView.setSoundEffectsEnabled(false);
							selectedImageView.performClick();
							selectedImageView.setSoundEffectsEnabled(true);
							selectedImage = selectedImageView;
						}

						progress.setVisibility(View.GONE);
						content.setVisibility(View.VISIBLE);

						return;
					}
				}

				responseMessage.setText(IceDescriptions.get("postcard", "retrievalError"));
				progress.setVisibility(View.GONE);
				// The submit button is hidden, so nothing can be sent when no card was loaded.
				submit.setVisibility(View.INVISIBLE);
				responseMessageLayout.setVisibility(View.VISIBLE);
			}
		};
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks rather than waiting
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void submitPostCard() {
		// Disabling and dimming the button blocks a second submission while the request runs.
		// Afterwards both outcomes hide it, so it is never enabled again.
		submit.setEnabled(false);
		submit.setAlpha(0.5f);
		// The form is swapped for the progress bar until the result arrives.
		content.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... args) {
				JSONBuilder json = new JSONBuilder();
				json.addField("subject", messageSubject);
				json.addField("toEmail", recipientEmail.getText().toString());
				// Names and message are HTML-encoded before sending; for example "A & B" becomes
				// "A &amp; B". Email addresses are sent unencoded because valid() has already
				// checked their format.
				json.addField("toName", TextUtils.htmlEncode(toField.getText().toString()));
				json.addField("fromEmail", userEmail.getText().toString());
				json.addField("fromName", TextUtils.htmlEncode(fromField.getText().toString()));
				json.addField("message", TextUtils.htmlEncode(messageField.getText().toString()));
				// The large image URL comes from the PostCard tag of the selected thumbnail. The
				// load task auto-selects the first thumbnail before the form becomes visible.
				json.addField("imageUrl",
						((PostCard) selectedImage.getTag()).largeImageUrl);

				ServiceResponse result = Utility.post(GlobalSettings.getInstance().icsUrl
						+ "WSGuestService.asmx/SendPostcard", json.toString());

				// The response object is logged whether or not the send succeeded.
				IceLogger.d(TAG, "Post Card submission response code: " + result);

				return result.success();
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Both outcomes hide the progress bar and the submit button and show the message
				// layout; only the text differs. The form stays hidden, so the dialog's flow ends
				// here.
				if (success) {
					responseMessage.setText(IceDescriptions.get("postcard", "confirmation"));

					progress.setVisibility(View.GONE);
					submit.setVisibility(View.INVISIBLE);
					responseMessageLayout.setVisibility(View.VISIBLE);

				} else {
					responseMessage.setText(IceDescriptions.get("postcard", "submissionError"));
					progress.setVisibility(View.GONE);
					submit.setVisibility(View.INVISIBLE);
					responseMessageLayout.setVisibility(View.VISIBLE);
				}
			}

		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private List<ImageView> buildPostCardImageViews() {
		// Returns null when the fragment is no longer attached by the time loading finishes; the
		// caller then shows the retrieval error.
		if (getActivity() == null) {
			return null;
		}
		List<ImageView> imageViewList = new ArrayList<ImageView>();

		for (PostCard card : postCardList) {
			ImageView imageView = new ImageView(getActivity());
			// The 3 px padding lets the background color show as a frame. The listener switches
			// that color between section_bg and active_bg_bottom to mark the selection.
			imageView.setPadding(3, 3, 3, 3);
			imageView.setBackgroundColor(mTheme.getStyleColor(context, R.attr.section_bg));
			imageView.setScaleType(ScaleType.FIT_XY);
			// The tag links each view to its card. The selection listener reads it, and so does
			// the submit task through selectedImage.
			imageView.setTag(card);

			imageView.setOnClickListener(postCardSelectedListener);

			// Thumbnails load the small image URL; the large one is downloaded only when a card is
			// selected.
			imageManager.loadImage(getActivity(), card.smallImageUrl, imageView, true);

			LinearLayout.LayoutParams params;

			if (Utility.isTabletDevice(context)) {
				// These sizes are raw pixels, not dp: 75 by 75 on tablets and 150 by 150 on
				// phones, each with 10 px margins.
				params = new LinearLayout.LayoutParams(75, 75);
			} else {
				params = new LinearLayout.LayoutParams(150, 150);
			}

			params.setMargins(10, 10, 10, 10);
			imageView.setLayoutParams(params);

			imageViewList.add(imageView);
		}

		return imageViewList;

	}

	/**
	 * Every field is checked instead of stopping at the first failure, so all errors show at once.
	 * An empty email gets requiredLabel, while a filled but malformed one such as "abc" gets
	 * invalidLabel.
	 */
	private boolean valid() {

		boolean isValid = true;

		if (IceValidator.isFieldEmpty(recipientEmail)) {
			recipientEmailError.setText(IceDescriptions.get("global", "requiredLabel"));
			recipientEmailError.setVisibility(View.VISIBLE);
			isValid = false;
		} else if (!IceValidator.isEmailValid(recipientEmail)) {
			recipientEmailError.setText(IceDescriptions.get("global", "invalidLabel"));
			recipientEmailError.setVisibility(View.VISIBLE);
			isValid = false;
		}

		if (IceValidator.isFieldEmpty(userEmail)) {
			userEmailError.setText(IceDescriptions.get("global", "requiredLabel"));
			userEmailError.setVisibility(View.VISIBLE);
			isValid = false;
		} else if (!IceValidator.isEmailValid(userEmail)) {
			userEmailError.setText(IceDescriptions.get("global", "invalidLabel"));
			userEmailError.setVisibility(View.VISIBLE);
			isValid = false;
		}

		// The name and message checks only test for emptiness; their error labels already hold the
		// "required" text.
		if (IceValidator.isFieldEmpty(toField)) {
			toFieldError.setVisibility(View.VISIBLE);
			isValid = false;
		}

		if (IceValidator.isFieldEmpty(messageField)) {
			// The message error takes the field's place; focusing the field or tapping the error
			// label brings the field back.
			messageField.setVisibility(View.GONE);
			messageFieldError.setVisibility(View.VISIBLE);
			isValid = false;
		}

		if (IceValidator.isFieldEmpty(fromField)) {
			fromFieldError.setVisibility(View.VISIBLE);
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Highlights the tapped thumbnail, restores the previous one's normal background, and
	 * downloads the card's large image off the UI thread for the switcher.
	 */
	private OnClickListener postCardSelectedListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// We don't want to react to the same view clicking it
			if (selectedImage != null) {
				if (selectedImage.equals(v)) {
					return;
				} else {
					// The previously selected thumbnail goes back to the section_bg frame before
					// the new one is marked.
					selectedImage.setBackgroundColor(mTheme.getStyleColor(context,
							R.attr.section_bg));
				}
			}

			// Held in a final local so the background download and the result check refer to the
			// card tapped now, even if selectedImage changes in between.
			final PostCard card = (PostCard) v.getTag();

			selectedImage = (ImageView) v;
			selectedImage.setBackgroundColor(mTheme.getStyleColor(context,
					R.attr.active_bg_bottom));

			AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Object... args) {

					// The large URL is downloaded on a pool thread; onPostExecute treats a null
					// result as a failed download.
					return imageManager.getRemoteImage(getActivity(), card.largeImageUrl);

				}

				@Override
				protected void onPostExecute(Bitmap result) {

					// A failed download leaves the image already shown in the switcher unchanged.
					// Results from quick taps can arrive out of order, so only the image of the
					// card that is still selected is shown.
					if (result != null && selectedImage != null && selectedImage.getTag() == card) {
						imageSwitcher.setImageDrawable(new BitmapDrawable(result));
					}
				}
			};

			// The pool executor lets downloads from quick successive taps run in parallel. That is
			// why results can arrive out of order.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

}
