package com.tornelia.icedroidplus.core.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * Base of the app's dialogs: a frameless dialog in the property theme that inflates its layout, then builds
 * the views and sets the texts, and tells a listener when it is dismissed.
 */
public abstract class BaseIceDialogFragment extends DialogFragment {

    /** Told once the dialog has been dismissed. */
    public interface OnIceDialogDismissListener {
        void onIceDialogDismiss();
    }

    protected View view;
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * A default so mTheme is never null before attachment; onAttach replaces it with a
     * context-bound one.
     */
    protected IceThemeUtils mTheme = new IceThemeUtils();
    protected IceScrollView iceScrollView;
    protected ImageView baseImage;
    private OnIceDialogDismissListener onIceDialogDismissListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        mTheme = new IceThemeUtils(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the standard dialog frame. propertyTheme is read here, so it must
        // be set before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, IceThemeUtils.propertyTheme);
    }

    /**
     * Subclasses call this from their onCreateView. The order matters: setIceDescriptions relies
     * on the views that loadFragment binds. With no parent, the layout root's layout_ attributes
     * are not applied.
     */
    protected View onCreateView(LayoutInflater inflater, int layoutResId) {
        this.inflater = inflater;
        // From here on, context is the hosting activity.
        context = getActivity();
        view = inflater.inflate(layoutResId, null);
        loadFragment();
        setIceDescriptions();
        return view;
    }

    /** Binds the views and starts loading the content. */
    protected abstract void loadFragment();

    /** Sets the localised texts; the views are bound by then. */
    protected abstract void setIceDescriptions();

    public void setOnIceDialogDismissListener(OnIceDialogDismissListener listener) {
        this.onIceDialogDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs after the framework's own dismissal handling. It runs however the
        // dialog was dismissed, including a close button tap.
        super.onDismiss(dialog);
        if (onIceDialogDismissListener != null) {
            onIceDialogDismissListener.onIceDialogDismiss();
        }
    }

    /** Gives the close button of the layout its themed icon; a tap dismisses the dialog. */
    protected void bindCloseButton(int id) {
        // The id must name an ImageButton in the inflated layout, so call this from loadFragment
        // or later; before that view is null.
        ImageButton close = view.findViewById(id);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismiss());
    }

    /** Shows a message with an OK button; may be called from any thread. */
    protected void showMessageDialog(String message) {
        IceDialog.showMessage(getActivity(), message);
    }
}
