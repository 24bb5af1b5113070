package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * Base of the app's content fragments: inflates the layout, then builds the views and sets the texts.
 * A tablet host shows the next fragment through a {@link ChangeFragmentListener}, a phone host pushes it through
 * a {@link PhoneFragmentStackListener}.
 */
public abstract class BaseIceFragment extends Fragment {

    /** Tablet: shows a fragment in the host's content area, with its title, header image and width weight. */
    public interface ChangeFragmentListener {
        void changeFragment(BaseIceFragment fragment, String title, String image, float weight);
    }

    /** Phone: pushes a fragment onto the host's back stack; the bitmap is the image shown above it. */
    public interface PhoneFragmentStackListener {
        void pushFragment(BaseIceFragment fragment, Bitmap bitmap);
    }

    protected View view;
    protected Context context;
    /**
     * A default so mTheme is never null before attachment; onAttach replaces it with a
     * context-bound one.
     */
    protected IceThemeUtils mTheme = new IceThemeUtils();
    protected ChangeFragmentListener changeFragmentListener;
    protected PhoneFragmentStackListener phoneFragmentStackListener;
    /** The header image this fragment shows, handed on to the fragments it pushes. */
    public Bitmap currentVisibleBitmap;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        mTheme = new IceThemeUtils(context);
    }

    /**
     * Subclasses call this from their onCreateView. The container gives the root its layout
     * params, but attachToRoot is false because the framework adds the view itself.
     * setIceDescriptions runs after loadFragment so the views are bound.
     */
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutResId) {
        context = getActivity();
        view = inflater.inflate(layoutResId, container, false);
        loadFragment();
        setIceDescriptions();
        return view;
    }

    /** Binds the views and starts loading the content. */
    protected abstract void loadFragment();

    /** Sets the localised texts; the views are bound by then. */
    protected abstract void setIceDescriptions();

    /** Runs on the UI thread, unless the fragment has been detached by then. */
    protected void safeRunOnUiThread(Runnable runnable) {
        // The activity is taken now, and isAdded is checked again when the runnable runs, since
        // the fragment may be detached in between.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded()) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Shows the image at the URL in the view, loading it off the UI thread; it becomes this fragment's
     * currentVisibleBitmap. Without a URL the bitmap handed in by the previous screen is shown, if any.
     */
    protected void loadImage(String url, ImageView into) {
        if (Utility.isStringNullOrEmpty(url)) {
            showImage(currentVisibleBitmap, into);
            return;
        }
        // Each call starts its own thread, so loads can finish in any order and the last to finish
        // is the one shown.
        new Thread(() -> {
            Bitmap bitmap = IceImageManager.getInstance().getRemoteImage(context, url);
            safeRunOnUiThread(() -> showImage(bitmap, into));
        }).start();
    }

    private void showImage(Bitmap bitmap, ImageView into) {
        // A null bitmap, such as a failed download, leaves both the view and currentVisibleBitmap
        // as they were. The view is only made visible once there is an image.
        if (bitmap != null) {
            currentVisibleBitmap = bitmap;
            into.setImageBitmap(bitmap);
            into.setVisibility(View.VISIBLE);
        }
    }

    public void setChangeFragmentListener(ChangeFragmentListener listener) {
        this.changeFragmentListener = listener;
    }

    public void setPhoneFragmentStackListener(PhoneFragmentStackListener listener) {
        this.phoneFragmentStackListener = listener;
    }
}
