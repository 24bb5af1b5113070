/*
 * Shows a dialog that downloads a comment card (a title, an optional subtitle and a list of
 * questions) and shows it in a list. It then sends the guest's answers back as XML. Loading and
 * submitting each run on an AsyncTask on the thread pool, swapping the content layout for a
 * progress bar while the request runs. The loaded card is kept in one field that both the answer
 * check and the submit request read. The submit button stays disabled until the load finishes, so
 * a card can't be sent before the load attempt is over.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.CommentCardAdapter;
import com.tornelia.icedroidplus.core.domain.CommentCard;
import com.tornelia.icedroidplus.core.domain.CommentCardQuestion;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.XMLBuilder;

public class CommentCardDialogFragment extends BaseIceDialogFragment
{
	public static final String TAG = "CommentCardDialogFragment";
	/**
	 * Image reference read from the "cardImage" argument; it stays null when the fragment has no
	 * arguments.
	 */
	private String cardImage;
	/**
	 * Written on the background thread by loadCommentCard and read later on the UI thread; it
	 * stays null if the request fails or never returns.
	 */
	private CommentCard commentCard;
	private LinearLayout content;
	private ProgressBar progress;
	private ListView questions;
	private TextViewPlus error;
	private TextViewPlus title;
	private TextViewPlus subTitle;
	private ButtonPlus submit;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		if ( getArguments() != null )
		{
			cardImage = getArguments().getString( "cardImage" );
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		this.inflater = inflater;
		super.onCreateView( inflater, R.layout.comment_card_dialog_fragment_layout );

		// Tablets get a fixed dialog size from resources, while phones fill the whole display.
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		if ( Utility.isTabletDevice( getActivity() ) )
		{
			// These integers are dp values and are converted to pixels; for example, 600 dp at a
			// density of 1.5 gives 900 px.
			int w = getActivity().getResources().getInteger( R.integer.form_dialog_width );
			int h = getActivity().getResources().getInteger( R.integer.form_dialog_height );
			lp.width = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, w, getActivity().getResources().getDisplayMetrics() );
			lp.height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, h, getActivity().getResources().getDisplayMetrics() );
			lp.dimAmount = 0.8f;
		}
		else
		{
			int w = getActivity().getResources().getDisplayMetrics().widthPixels;
			int h = getActivity().getResources().getDisplayMetrics().heightPixels;
			// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the dialog
			// matches the screen's pixel size.
			lp.width = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, w, getActivity().getResources().getDisplayMetrics() );
			lp.height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, h, getActivity().getResources().getDisplayMetrics() );
			lp.dimAmount = 0.8f;
		}
		getDialog().getWindow().setAttributes( lp );
		getDialog().getWindow().addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
		// Touching outside the dialog does not dismiss it, so the card can only be closed through
		// the code paths in this class.
		getDialog().setCanceledOnTouchOutside( false );
		this.view.setLayoutParams( lp );
		return this.view;
	}
	
	@Override
	protected void loadFragment()
	{
		this.view.findViewById( R.id.commentcarddialog_header ).setBackground( mTheme.colorHeaderBgGradient( context ) );
		ImageView image = (ImageView) this.view.findViewById( R.id.commentcarddialog_image );
		IceImageManager.getInstance().loadImage( getActivity(), cardImage, image );
		title = (TextViewPlus) this.view.findViewById( R.id.commentcarddialog_title );
		subTitle = (TextViewPlus) this.view.findViewById( R.id.commentcarddialog_subtitle );
		submit = (ButtonPlus) this.view.findViewById( R.id.commentcarddialog_submit );
		// Enabled again only in loadCommentCard's onPostExecute.
		submit.setEnabled( false );
		submit.setBackground( mTheme.rectRoundCornerActiveColor( context ) );
		submit.setOnClickListener( clicked ->
		{
			// Submits only when at least one question has an answer or a rating; otherwise the
			// required-answer text is shown and no request is made.
			if ( !hasAnswer() )
			{
				error.setVisibility( View.VISIBLE );
			}
			else
			{
				error.setVisibility( View.GONE );
				submitCommentCard();
			}
		} );
		questions = (ListView) this.view.findViewById( R.id.commentcarddialog_questions );
		progress = (ProgressBar) this.view.findViewById( R.id.commentcarddialog_progress );
		content = (LinearLayout) this.view.findViewById( R.id.commentcarddialog_content );
		// Only the tablet layout gets a close button; on phones the scroll view and header image
		// are handed to base-class fields instead.
		if ( Utility.isTabletDevice( getActivity() ) )
		{
			title.setBackground( mTheme.blackTransGradient( context ) );
			ImageButton x = (ImageButton) this.view.findViewById( R.id.commentcarddialog_close );
			x.setImageDrawable( mTheme.closePressedSelector( context ) );
			x.setOnClickListener( clicked -> dismiss() );
		}
		else
		{
			this.view.findViewById( R.id.commentcarddialog_imagegradient ).setBackground( mTheme.blackTransGradient( context ) );
			this.view.findViewById( R.id.commentcarddialog_submitcontainer ).setBackground(
			        mTheme.colorHeaderBgGradient( context ) );
			iceScrollView = (IceScrollView) this.view.findViewById( R.id.commentcarddialog_scrollview );
			baseImage = image;
		}
		// The submit listener reads error only when clicked, so assigning it here, after the
		// listener is set, still works.
		error = (TextViewPlus) this.view.findViewById( R.id.commentcarddialog_error );
		loadCommentCard();
	}

	@Override
	protected void setIceDescriptions()
	{
		// Uses submit and error, so this must run after loadFragment has assigned them.
		submit.setText( IceDescriptions.get( "commentcard", "submitLabel" ) );
		error.setText( IceDescriptions.get( "commentcard", "answerRequiredText" ) );
	}

	private void loadCommentCard()
	{
		new AsyncTask<Object, Object, Object>()
		{
			@Override
			protected void onPreExecute()
			{
				content.setVisibility( View.GONE );
				progress.setVisibility( View.VISIBLE );
			}

			@Override
			protected Object doInBackground( Object[] params )
			{
				JSONBuilder builder = new JSONBuilder();
				builder.addField( "languageId", PropertyLanguage.getInstance().getLanguageId( context ) );
				// The request body is a JSON object holding only the language id; on failure
				// commentCard keeps its earlier value.
				ServiceResponse response = Utility.post( GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/getCommentCards", builder.toString() );
				if ( response.success() )
				{
					commentCard = CommentCard.parseJson( response.mResponse );
				}
				return null;
			}

			protected void onPostExecute( Object result )
			{
				// If the load failed, the header and list stay empty, but the content is still
				// shown.
				if ( commentCard != null )
				{
					if ( !Utility.isStringNullOrEmpty( commentCard.subtitle ) )
					{
						subTitle.setText( commentCard.subtitle );
					}
					else
					{
						subTitle.setVisibility( View.GONE );
					}
					title.setText( commentCard.title );

					// getActivity() returns null once the fragment is detached, so the adapter is
					// created only while it is attached.
					if ( getActivity() != null )
					{
						questions.setAdapter( new CommentCardAdapter( getActivity(), commentCard.questions ) );
					}
				}
				content.setVisibility( View.VISIBLE );
				progress.setVisibility( View.GONE );
				// Enabled even after a failed load; a click then finds no answers in hasAnswer and
				// shows the error instead of submitting.
				submit.setEnabled( true );
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	private void submitCommentCard()
	{
		new AsyncTask<Object, Object, Boolean>()
		{
			@Override
			protected void onPreExecute()
			{
				content.setVisibility( View.GONE );
				progress.setVisibility( View.VISIBLE );
			}

			@Override
			protected Boolean doInBackground( Object[] params )
			{
				// Builds the guest identity and language fields, then one nested item per question
				// with its id and answer.
				XMLBuilder builder = new XMLBuilder();
				builder.addField( "GuestID", GuestUserInfo.getInstance().guestUserId );
				builder.addField( "GuestName", GuestUserInfo.getInstance().guestName );
				builder.addField( "RoomNo", GuestUserInfo.getInstance().roomNo );
				builder.addField( "languageId", PropertyLanguage.getInstance().getLanguageId( context ) );
				builder.openNestedField( "CommentCardRecorderItems" );
				// commentCard is non-null here, because this task only starts after hasAnswer has
				// returned true.
				for (CommentCardQuestion ccQuestion : commentCard.questions )
				{
					builder.openNestedField( "item" );
					builder.addField( "CommentItemId", ccQuestion.id );
					// Questions of type "Free Form" send their typed text; every other type sends
					// its rating.
					builder.addField( "CommentAnswer", ccQuestion.type.equals( "Free Form" ) ? ccQuestion.answer : ccQuestion.rating );
					builder.closeNestedField( "item" );
				}
				builder.closeNestedField( "CommentCardRecorderItems" );
				ServiceResponse mResponse = Utility.makeCallXML( GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/SaveCommentCardRecorder", builder.toString() );
				return mResponse.mXmlResponse.getResult();
			}

			protected void onPostExecute( Boolean result )
			{
				// On success this dialog is closed first, and then a separate confirmation dialog
				// is shown with texts from IceDescriptions.
				if ( result )
				{
					dismiss();
					String title = IceDescriptions.get( "request", "commentCardConfirmationTitle" );
					String message = IceDescriptions.get( "request", "commentCardConfirmationSubtitle" );
					SubmitConfirmationDialogFragment dialog = SubmitConfirmationDialogFragment.Companion.createSubmitConfirmationDialog( title, message );
					dialog.show( getFragmentManager(), "SubmitConfirmationDialogFragment" );
				}
				else
				{
					// On failure the form is restored with the guest's answers kept, and no
					// message is shown.
					content.setVisibility( View.VISIBLE );
					progress.setVisibility( View.GONE );
				}
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	/**
	 * Returns true as soon as any question has a non-empty answer or rating; it returns false for
	 * a missing card or an empty question list.
	 */
	private boolean hasAnswer()
	{
		if ( commentCard != null )
		{
			for (CommentCardQuestion question : commentCard.questions )
			{
				if ( !Utility.isStringNullOrEmpty( question.answer ) || !Utility.isStringNullOrEmpty( question.rating ) )
				{
					return true;
				}
			}
		}
		return false;
	}
}
