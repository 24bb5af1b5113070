/*
 * Edits four device values held in IceCache. The form is filled from the stored values, with a
 * default for anything never saved. Save writes all four and closes the screen; nothing is written
 * on leaving without Save.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;

/**
 * The hidden settings of the device: the remote settings address, in-room device, logging and
 * distance unit. They take effect at the next start.
 */
public class GlobalSettingsIceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.global_settings_activity_layout);
        EditText url = findViewById(R.id.globalsettings_remote_url);
        CheckBox inRoom = findViewById(R.id.globalsettings_inroom);
        CheckBox logging = findViewById(R.id.globalsettings_logging);
        CheckBox metric = findViewById(R.id.globalsettings_metric);
        // If no address has been stored yet, the default comes from the remote_settings_url string
        // resource.
        url.setText(IceCache.get(this, "remoteSettingsURL", getString(R.string.remote_settings_url)));
        inRoom.setChecked(IceCache.get(this, "isInRoomDevice", false));
        logging.setChecked(IceCache.get(this, "loggingEnabled", false));
        // The metric box is checked by default, so a device that has never saved this value shows
        // metric distances.
        metric.setChecked(IceCache.get(this, "distanceUnit", true));
        findViewById(R.id.globalsettings_save).setOnClickListener(v -> {
            // The address is trimmed, so spaces around a pasted address are not saved.
            IceCache.put(this, "remoteSettingsURL", url.getText().toString().trim());
            IceCache.put(this, "isInRoomDevice", inRoom.isChecked());
            IceCache.put(this, "loggingEnabled", logging.isChecked());
            IceCache.put(this, "distanceUnit", metric.isChecked());
            // The screen closes only after all four values have been written.
            finish();
        });
    }
}
