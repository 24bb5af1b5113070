/*
 * Runs the app as a JUnit test under Robolectric with native graphics. It clears target/screens,
 * starts an IcsServer unless -Dics=off is set, and launches IceApplication. It then follows the
 * chain of started activities: for each one it waits until that activity starts another, finishes
 * or shows a dialog, prints its texts and picture, and builds the next activity from the started
 * intent, stopping when none was started. Other tests reuse the static helpers to launch, move to
 * the next activity, click list items by title and read visible texts.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.core.LooperWaits.waitFor;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.stubs.IcsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts the stand-ins, launches IceApplication as a device would, and
 * prints each screen that opens (activity and visible texts), with a PNG under target/screens/.
 * -Ddevice=phone|tablet|inroom picks the device; -Dics=off leaves the hotel server stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Shared by every print call and only ever increased, so the screens of one run get distinct
     * numbers and file names.
     */
    private static int screenCount;

    @Test
    public void launch() throws Exception {
        File[] old = new File("target/screens").listFiles();
        // listFiles() returns null when the directory does not exist yet, which becomes an empty
        // array here.
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        IcsServer ics = "off".equals(System.getProperty("ics")) ? null : new IcsServer();
        try {
            // With the server off, the app gets an https URL on the loopback address where this
            // run starts nothing, so fetching the settings fails.
            String settingsUrl = ics != null ? ics.settingsUrl() : "https://127.0.0.1:9/settings.json";
            Activity activity = launch(System.getProperty("device", "phone"), settingsUrl);
            while (activity != null) {
                Activity current = activity;
                // The timed waitFor never fails, so a screen that does nothing is printed after
                // the timeout. IceApplication gets 20 000 ms because it loads settings first, and
                // other screens get 3 000 ms.
                waitFor(() -> shadowOf(current).peekNextStartedActivity() != null || current.isFinishing() || dialog() != null,
                    current instanceof IceApplication ? 20000 : 3000);
                print(current);
                // A screen that only finished or showed a dialog started nothing, so next()
                // returns null and the loop ends.
                activity = next(current);
            }
        } finally {
            if (ics != null) {
                ics.close();
            }
        }
    }

    /**
     * Starts IceApplication on the device kind with the settings URL, grants the permissions and
     * answers the prompt as the system would.
     */
    public static IceApplication launch(String device, String settingsUrl) {
        // The settings URL reaches the app as the "propertyRemoteSettings" extra.
        return launch(device, new Intent().putExtra("propertyRemoteSettings", settingsUrl));
    }

    static IceApplication launch(String device, Intent extras) {
        // "tablet" and "inroom" both get the large landscape qualifiers, which must be set before
        // the activity is built to take effect.
        if (!device.equals("phone")) {
            RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        }
        Application app = RuntimeEnvironment.getApplication();
        // The in-room flag is written to IceCache before launch so the app sees it while it
        // starts.
        IceCache.put(app, "isInRoomDevice", device.equals("inroom"));
        // A device has its own id; the in-room tablet's is the one the sample hotel has installed in room 412.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
            device.equals("inroom") ? "8d2e6b0f4c1a9e37" : "5f3a9c1e7b2d4e60");
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The permissions are granted before setup, so checks made during onCreate already pass.
        shadowOf(app).grantPermissions(permissions);
        Intent intent = new Intent(app, IceApplication.class).putExtras(extras);
        IceApplication activity = Robolectric.buildActivity(IceApplication.class, intent).setup().get();
        print(activity);
        // The system's permission prompt (an activity of its own) answers through the callback.
        shadowOf(activity).getNextStartedActivity();
        // The result reports all three permissions as granted, one entry for each permission
        // passed.
        activity.onRequestPermissionsResult(IceApplication.ACCESS_FINE_LOCATION_ID, permissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return activity;
    }

    /** Starts the activity that this one started, or returns null when it started none. */
    public static Activity next(Activity activity) throws Exception {
        // getNextStartedActivity() takes the intent out of the queue, so each started activity is
        // followed only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the work the new activity posted while starting, before the caller inspects it.
        idle();
        return next;
    }

    /** Clicks the item with the title in the list shown under the id, once it is loaded. */
    public static void click(Activity activity, int listId, String title) {
        // During a fragment change the view can be missing, hidden or not yet given an adapter, so
        // all three are awaited.
        waitFor(() -> activity.findViewById(listId) instanceof ListView && activity.findViewById(listId).isShown()
            && ((ListView) activity.findViewById(listId)).getAdapter() != null);
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                // Only the first matching item is clicked, and the method then returns; if no item
                // matches, the test fails.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(title + " is not in the list");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown dialog, if any. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a dialog that is still showing
        // counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Prints the activity's visible texts and those of its dialog, and saves their pictures. */
    static void print(Activity activity) {
        // Runs pending posts and layout first, so the texts and sizes read below are current.
        idle();
        List<String> texts = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        Dialog dialog = dialog();
        if (dialog != null) {
            texts.add("[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        String name = activity.getClass().getSimpleName();
        // For example, the third screen prints "Screen 3: MainIceActivity [...]" and is saved as
        // 3-MainIceActivity.png.
        System.out.println("Screen " + (++screenCount) + ": " + name + " " + texts);
        save(root, screenCount + "-" + name);
        if (dialog != null) {
            save(dialog.getWindow().getDecorView(), screenCount + "-" + name + "-dialog");
        }
    }

    static void collectTexts(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the list only holds what a user would read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(View view, String name) {
        // A view that has not been laid out has a width or height of 0, and Bitmap.createBitmap
        // rejects a size of 0, so no picture is taken.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("No picture of " + name + ": " + e);
        }
    }
}
