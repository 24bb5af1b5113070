package com.tornelia.android.widget;

import android.app.Activity;
import android.content.Context;

import com.tornelia.icedroidplus.core.fragments.IceModalDialog;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The modal message dialog, built and shown from a Context (an Activity) rather than through a FragmentManager.
 */
public class IceDialog extends IceModalDialog {

    private Context context;

    /**
     * Fragments are re-created through this no-argument constructor. show() needs the Activity
     * given to the other one.
     */
    public IceDialog() {
    }

    public IceDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // Uses the platform (android.app) FragmentManager of the Activity passed in.
        show(((Activity) context).getFragmentManager(), "IceDialog");
    }

    /** Shows a message with an OK button that closes it; may be called from any thread. */
    public static void showMessage(Activity activity, String message) {
        // Without an Activity, nothing is shown.
        if (activity == null) {
            return;
        }
        // Builds and shows on the UI thread, so this may be called from a background thread.
        activity.runOnUiThread(() -> {
            IceDialog dialog = new IceDialog(activity);
            dialog.setMessage(message);
            dialog.setGrayButton(IceDescriptions.get("global", "okLabel"));
            dialog.setGrayButtonClickListener(v -> dialog.dismiss());
            dialog.show();
        });
    }
}
