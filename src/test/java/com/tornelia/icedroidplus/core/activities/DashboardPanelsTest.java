/*
 * Drives the tablet dashboard in a large landscape configuration through its weather, radio, alarm
 * clock, daily events and flight panels. Every network request goes to a local IcsServer, whose
 * JSON data also seeds the global settings and descriptions. setUp has a fixed order: server, then
 * settings holding the server's URL, then descriptions, then the media-info provider, and only
 * then the activity, which reads these singletons as it starts. Each test clicks views as a guest
 * would and waits on the main looper until asynchronous loads arrive, then checks view text. The
 * helpers find dialogs by fragment tag, menu rows by title and popup content from the latest popup
 * window.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.core.LooperWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;
import com.tornelia.icedroidplus.stubs.IcsServer;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The in-room tablet's dashboard panels (weather, radio, alarm clock) on the ICS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-land")
public class DashboardPanelsTest {

    /**
     * Opened fresh in setUp and closed in tearDown; its url() is the base for every request and
     * for the feeds URL.
     */
    private IcsServer ics;
    /**
     * Kept so tests can pause, resume and recreate the activity after setup.
     */
    private ActivityController<DashboardIceActivity> controller;
    /**
     * Replaced after controller.recreate(), because recreation builds a new activity instance.
     */
    private DashboardIceActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must exist first, since its URL goes into the settings parsed below.
        ics = new IcsServer();
        Context app = RuntimeEnvironment.getApplication();
        // init must run before parsePropertyJson so the settings have the application context.
        GlobalSettings.getInstance().init(app);
        // String.replace rewrites every "{" in the settings JSON, so icsUrl and feedsUrl become
        // the first keys of each object in it. For example {"a":1} becomes
        // {"icsUrl":"<url>","feedsUrl":"<url>feeds/","a":1}.
        GlobalSettings.getInstance().parsePropertyJson(ics.data.getAsJsonObject("settings").toString()
                .replace("{", "{\"icsUrl\":\"" + ics.url() + "\",\"feedsUrl\":\"" + ics.url() + "feeds/\","));
        // Loads description set "1" from the server data so panel labels can resolve.
        IceDescriptions.load(new JSONObject(ics.data.getAsJsonObject("descriptions").get("1").toString()));
        // Robolectric's ShadowMediaPlayer needs media info for a data source before it can prepare
        // it. Returning a default MediaInfo for every source lets both the radio stream and the
        // alarm sound start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(DashboardIceActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs after each test, whether it passes or fails, so the server never outlives its test.
        ics.close();
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is absent under root.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits until a fragment with the tag is added, then returns its dialog's decor view so
     * callers can find the dialog's children by id.
     */
    private View dialog(String tag) throws InterruptedException {
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    @Test
    public void weatherShowsTheHotelsForecastAndSwitchesUnits() throws Exception {
        View weather = activity.findViewById(R.id.dashboard_weather);
        // The forecast loads asynchronously; the content view becomes visible only once data is
        // bound.
        waitFor(() -> weather.findViewById(R.id.weather_content).getVisibility() == View.VISIBLE);
        // the feed is in Fahrenheit, so that becomes the guest's unit
        assertEquals("54", text(weather, R.id.weather_currenttemptext));
        assertEquals("\u00baF", text(weather, R.id.weather_currenttempunit));
        // Compares the resource id the drawable was created from, not pixels.
        assertEquals(R.drawable.weather_rain, shadowOf(((ImageView) weather.findViewById(R.id.weather_currenticon)).getDrawable()).getCreatedFromResId());
        ViewGroup days = weather.findViewById(R.id.weather_layoutdays);
        // Four forecast day rows are expected from the feed.
        assertEquals(4, days.getChildCount());
        assertEquals("56\u00ba", text(days.getChildAt(0), R.id.weatherforecastitem_high));
        assertEquals("Seattle", text(days.getChildAt(0), R.id.weatherforecastitem_city));

        // Tapping the unit label switches to Celsius. 54°F gives (54-32)×5/9 = 12.2, shown as 12,
        // and a 56° high gives 13.3, shown as 13.
        weather.findViewById(R.id.weather_currenttempunit).performClick();
        assertEquals("12", text(weather, R.id.weather_currenttemptext));
        assertEquals("\u00baC", text(weather, R.id.weather_currenttempunit));
        assertEquals("13\u00ba", text(days.getChildAt(0), R.id.weatherforecastitem_high));
        assertEquals("7\u00ba", text(days.getChildAt(0), R.id.weatherforecastitem_low));

        // the guest's choice stays when the panel reloads
        weather.findViewById(R.id.weather_content).setVisibility(View.GONE);
        // Hiding the content beforehand means the wait below passes only after the pause/resume
        // reload shows it again.
        controller.pause().resume();
        waitFor(() -> weather.findViewById(R.id.weather_content).getVisibility() == View.VISIBLE);
        assertEquals("12", text(weather, R.id.weather_currenttemptext));
        // The days layout is looked up again after the reload.
        assertEquals("13\u00ba", text((View) ((ViewGroup) weather.findViewById(R.id.weather_layoutdays)).getChildAt(0), R.id.weatherforecastitem_high));
    }

    @Test
    public void aStationStartsAndTheSleepTimerStopsIt() throws Exception {
        View radio = activity.findViewById(R.id.dashboard_radio);
        // The play button opens the station picker as a dialog fragment.
        radio.findViewById(R.id.radiofragment_play).performClick();
        View dialog = dialog("RadioStationDialogFragment");
        ListView stations = dialog.findViewById(R.id.radiostationfragment_stations);
        // Stations load asynchronously; the wait needs both the adapter and its two rows.
        waitFor(() -> stations.getAdapter() != null && stations.getAdapter().getCount() == 2);
        stations.performItemClick(null, 0, 0);
        // Playback starts asynchronously after the station is picked.
        waitFor(() -> IceRadioManager.getInstance().isPlaying());
        assertEquals("Harbour Jazz", text(radio, R.id.radiofragment_stationname));
        assertEquals("Jazz", text(radio, R.id.radiofragment_genre));
        // The stream URL is built under the feeds URL spliced into the settings in setUp.
        assertTrue(IceRadioManager.getInstance().currentStation.url.startsWith(ics.url() + "feeds/radio/stream/"));

        dialog.findViewById(R.id.radiostationfragment_timer30).performClick();
        assertEquals("30", text(radio, R.id.radiofragment_timerremainingminutes));
        // Advancing the main looper clock by 29.5 minutes leaves half a minute, which the panel
        // shows as "1" while playback continues.
        ShadowLooper.idleMainLooper(29 * 60 + 30, TimeUnit.SECONDS);
        assertTrue(IceRadioManager.getInstance().isPlaying());
        assertEquals("1", text(radio, R.id.radiofragment_timerremainingminutes));
        // One more minute passes the 30-minute mark, so the radio stops, the timer clears and the
        // label reads "Off".
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertFalse(IceRadioManager.getInstance().isPlaying());
        assertFalse(IceRadioManager.getInstance().isSleepTimerRunning());
        assertEquals("Off", text(radio, R.id.radiofragment_timerremainingminutes));
    }

    @Test
    public void anAlarmIsScheduledSurvivesTheScreenAndClears() throws Exception {
        // The shadow records every alarm the activity schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        activity.findViewById(R.id.timealarmlayout_alarmicon1).performClick();
        // Saves with the dialog's default time of 8:00.
        dialog("AlarmSettingDialogFragment").findViewById(R.id.alarmsettings_savebutton).performClick();
        DateTime eight = DateTime.now().withTime(8, 0, 0, 0);
        // The expected trigger is 8:00 today if that is still ahead, otherwise tomorrow. At 09:30
        // it is 8:00 the next day.
        long expected = (eight.isBeforeNow() ? eight.plusDays(1) : eight).getMillis();
        assertEquals(expected, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("8:00 AM", text(activity.getWindow().getDecorView(), R.id.timealarmlayout_alarm1valuetextview));

        // recreate() destroys and rebuilds the activity, so the label and activated icon below
        // must come from stored state.
        controller.recreate();
        activity = controller.get();
        assertEquals("8:00 AM", text(activity.getWindow().getDecorView(), R.id.timealarmlayout_alarm1valuetextview));
        assertTrue(activity.findViewById(R.id.timealarmlayout_alarmicon1).isActivated());

        activity.findViewById(R.id.timealarmlayout_alarmicon1).performClick();
        // Cancel in the settings dialog clears the alarm instead of closing without change.
        dialog("AlarmSettingDialogFragment").findViewById(R.id.alarmsettings_cancelbutton).performClick();
        assertEquals(null, alarms.peekNextScheduledAlarm());
        assertEquals("Not set", text(activity.getWindow().getDecorView(), R.id.timealarmlayout_alarm1valuetextview));
        // The default passed is true, so a false result shows that false was actually stored.
        assertFalse(IceCache.get(activity, "AlarmStatus1", true));
    }

    @Test
    public void theOtherAlarmCannotTakeTheTimeAndADueAlarmRingsAndExpires() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every media player created, so the alarm's player can be checked after it fires.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        activity.findViewById(R.id.timealarmlayout_alarmicon1).performClick();
        dialog("AlarmSettingDialogFragment").findViewById(R.id.alarmsettings_savebutton).performClick();
        // Lets the first alarm's save settle before the second dialog opens.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.timealarmlayout_alarmicon2).performClick();
        View second = dialog("AlarmSettingDialogFragment");
        // The 24-hour toggle in the second dialog also changes alarm 1's label to "8:00".
        second.findViewById(R.id.alarmsettings_24hrbutton).performClick();
        assertEquals("8:00", text(activity.getWindow().getDecorView(), R.id.timealarmlayout_alarm1valuetextview));
        second.findViewById(R.id.alarmsettings_savebutton).performClick();
        // Alarm 2 kept the same 8:00 time, and its save did not add a second scheduled alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(IceCache.get(activity, "AlarmStatus2", false));

        // Fires the alarm directly rather than advancing the clock; the idle below runs its
        // handling.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The most recently created player is the alarm sound, and it has started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // Once it has rung, alarm 1 no longer has an active status or a label.
        assertFalse(IceCache.get(activity, "AlarmStatus1", true));
        assertEquals("Not set", text(activity.getWindow().getDecorView(), R.id.timealarmlayout_alarm1valuetextview));
    }

    private ListView list(int id) {
        // Returns null while the current layout holds no view with that id.
        return activity.findViewById(id);
    }

    /** Opens the menu item with the title, as the guest taps it. */
    private void menu(int listId, String title) throws InterruptedException {
        // Waits until the list exists, has an adapter and is on screen before its rows are
        // matched.
        waitFor(() -> list(listId) != null && list(listId).getAdapter() != null && list(listId).isShown());
        ListView menu = list(listId);
        // Clicks every row whose toString equals the title; no match clicks nothing.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString()))
                menu.performItemClick(null, i, i);
        }
    }

    private String rowText(ListView list, int position, int id) {
        // Passing a null convertView builds a fresh row view, so rows can be read even when
        // scrolled off screen.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private <T extends View> T popup(int id) {
        // Reads from the latest popup window shown in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void eventsFilterByDateAndCompany() throws Exception {
        menu(R.id.mainactivity_menu, "Daily Events");
        waitFor(() -> list(R.id.dailyevents_list) != null && list(R.id.dailyevents_list).getAdapter() != null);
        ListView today = list(R.id.dailyevents_list);
        // both companies, each under its header, by start time (12:15 AM is just after midnight)
        assertEquals(6, today.getAdapter().getCount());
        assertEquals("Harbour View Hotel", rowText(today, 0, R.id.eventinfoheader_company));
        assertEquals("Pacific Tech Summit", rowText(today, 3, R.id.eventinfoheader_company));
        assertEquals("Night Hackathon", rowText(today, 4, R.id.eventinforow_function));
        assertEquals("12:15 AM", rowText(today, 4, R.id.eventinforow_time));
        assertEquals("Keynote", rowText(today, 5, R.id.eventinforow_function));
        activity.findViewById(R.id.dailyevents_floorplans).performClick();
        // The click only records the intent; the shadow returns it so its target class can be
        // checked.
        assertEquals(FloorPlansIceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.dailyevents_filter).performClick();
        waitFor(() -> activity.findViewById(R.id.dailyeventsfilter_date) != null);
        activity.findViewById(R.id.dailyeventsfilter_date).performClick();
        GridView grid = popup(R.id.datepicker_grid);
        DateTime tomorrow = DateTime.now().withTimeAtStartOfDay().plusDays(1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Matches the grid cell holding tomorrow's start of day and clicks it.
            if (grid.getAdapter().getItem(i).equals(tomorrow))
                grid.performItemClick(null, i, i);
        }
        activity.findViewById(R.id.dailyeventsfilter_company).performClick();
        // The options picker's first child is the company list.
        ListView companies = (ListView) this.<ViewGroup>popup(R.id.optionspicker_picker).getChildAt(0);
        // Row 0 is "All companies", so position 2 picks the second company.
        assertEquals("All companies", companies.getAdapter().getItem(0));
        companies.performItemClick(null, 2, 2);
        activity.findViewById(R.id.dailyeventsfilter_done).performClick();
        // The filtered list has two rows, one header and one event, so the event is at position 1.
        waitFor(() -> list(R.id.dailyevents_list) != null && list(R.id.dailyevents_list).getAdapter() != null
                && list(R.id.dailyevents_list).getAdapter().getCount() == 2);
        assertEquals("Closing Panel", rowText(list(R.id.dailyevents_list), 1, R.id.eventinforow_function));
        assertEquals("Pacific Tech Summit", text(activity.getWindow().getDecorView(), R.id.dailyevents_company));
    }

    @Test
    public void aFlightSearchListsTheAirportsFlightsByAirline() throws Exception {
        menu(R.id.mainactivity_menu, "Transportation");
        // Flight information sits one menu level down, under Transportation.
        menu(R.id.menufragment_list, "Flight Information");
        waitFor(() -> list(R.id.flightstats_list) != null && list(R.id.flightstats_list).getAdapter() != null);
        // Three flights are listed for the first airport.
        assertEquals(3, list(R.id.flightstats_list).getAdapter().getCount());
        assertEquals("SEA - Seattle-Tacoma International", text(activity.getWindow().getDecorView(), R.id.flightstats_airport));

        activity.findViewById(R.id.flightstats_airline).performClick();
        AlertDialog airlines = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("All airlines", airlines.getListView().getAdapter().getItem(0));
        // Item 0 is "All airlines", so item 2 selects a single airline; the list filters with no
        // wait.
        shadowOf(airlines).clickOnItem(2);
        assertEquals(2, list(R.id.flightstats_list).getAdapter().getCount());
        assertTrue(list(R.id.flightstats_list).getAdapter().getItem(1).toString().contains("NA 305"));

        activity.findViewById(R.id.flightstats_airport).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Changing the airport reloads the flights, so the test waits for the airport label to
        // change.
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.flightstats_airport).startsWith("BFI"));
        assertEquals(1, list(R.id.flightstats_list).getAdapter().getCount());
        // The row's toString holds its columns padded into one line.
        assertTrue(list(R.id.flightstats_list).getAdapter().getItem(0).toString().contains("CA 12   Cascade Airways   Spokane   Departed"));
    }
}
