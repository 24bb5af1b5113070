/*
 * Starts a new IcsServer before each test, points GlobalSettings at it and loads entry "1" of its
 * descriptions into IceDescriptions, all before MainIceActivity is set up, so the activity starts
 * against this server; tearDown closes the server.
 */
package com.tornelia.icedroidplus.core.activities;

import android.widget.TextView;

import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.stubs.IcsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The main screen on the sample hotel's ICS stand-in, for the tests of the main screens. */
abstract class AppBaseIcsTestBase {

    protected IcsServer ics;
    protected MainIceActivity activity;

    @Before
    public void setUp() throws Exception {
        ics = new IcsServer();
        GlobalSettings.getInstance().icsUrl = ics.url();
        // The Gson object is turned into an org.json JSONObject by way of its JSON text.
        IceDescriptions.load(new JSONObject(ics.data.getAsJsonObject("descriptions").get("1").toString()));
        activity = Robolectric.setupActivity(MainIceActivity.class);
    }

    @After
    public void tearDown() {
        ics.close();
    }

    protected String text(int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives "" rather than null, so callers can call contains() on the result
        // right away.
        return view == null ? "" : view.getText().toString();
    }
}
