/*
 * Each click builds a new numeric password field and dialog, so no passcode text carries over
 * between attempts. On OK, the typed digits are hashed with sha256 and compared with the caller's
 * hash: a match starts the given activity class on top of the host activity, and anything else
 * shows a short toast and closes the dialog. Close only dismisses.
 */
package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.tornelia.icedroidplus.core.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hidden way into the settings screen: asks for the passcode and opens the screen when its
 * SHA-256 hash matches the given one.
 */
public class HiddenSettingsUtils {
    private final Activity activity;
    private final Class<?> settingsActivity;

    public HiddenSettingsUtils(Activity activity, Class<?> settingsActivity) {
        this.activity = activity;
        this.settingsActivity = settingsActivity;
    }

    public void handleHiddenSettingsClick(String passcodeHash) {
        EditText passcode = new EditText(activity);
        passcode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.hidden_settings_passcode_title)
            .setView(passcode)
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                // sha256 always returns lowercase hex, so equalsIgnoreCase also accepts a caller's
                // hash written in uppercase; a null passcodeHash never matches and falls to the
                // toast.
                if (sha256(passcode.getText().toString()).equalsIgnoreCase(passcodeHash)) {
                    activity.startActivity(new Intent(activity, settingsActivity));
                } else {
                    Toast.makeText(activity, R.string.hidden_settings_wrong_passcode, Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton(R.string.close, null)
            .show();
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 32 digest bytes becomes two hex digits, 64 characters in all; %x formats
            // a negative byte as its unsigned value, so -1 prints as "ff" and 10 as "0a".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this path is not expected; it is wrapped as
            // unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
