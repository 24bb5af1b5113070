/*
 * Robolectric tests drive MobileKeyFlowActivity against a local IcsServer whose data supplies the
 * settings and descriptions loaded in setUp. They reach the flow the way a user does, through the
 * main menu item. The helpers fill and submit the import form, press a screen's dismiss button,
 * and pump the main looper until a wanted screen appears. SDK work finishes in real time, while
 * the countdown and other posts run on Robolectric's paused looper clock. The tests cover import
 * success and failure, opening the advertised locks, the Bluetooth-off screen across recreation,
 * and the scanning timeout for a stored reservation.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ListView
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.activities.MainIceActivity
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationStore
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.stubs.IcsServer
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeyOpeningFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLooper
import stub.locks.StandInIxvobexLock
import stub.locks.StandInJustinLock
import java.time.Duration

/** The mobile-key flow from the main menu's "Mobile Key", with the sample hotel's SDK settings. */
@RunWith(RobolectricTestRunner::class)
class MobileKeyFlowActivityTest {
    /**
     * A new server is created for each test and closed in tearDown.
     */
    private lateinit var ics: IcsServer

    @Before
    fun setUp() {
        ics = IcsServer()
        // The copy keeps the server's own data unchanged when its icsUrl is pointed at this
        // server.
        val settings = ics.data.getAsJsonObject("settings").deepCopy().apply { addProperty("icsUrl", ics.url()) }
        GlobalSettings.getInstance().parsePropertyJson(settings.toString())
        IceDescriptions.load(JSONObject(ics.data.getAsJsonObject("descriptions").get("1").toString()))
        // The credentials provider is set up before any test reaches the SDK through the glue.
        IceApp.get(RuntimeEnvironment.getApplication()).iceAllatroGlue.initCredentialsProvider()
    }

    @After
    fun tearDown() = ics.close()

    /**
     * This polls for up to 20 s of wall time and idles the main looper each pass so posted
     * callbacks run. On timeout it returns quietly, leaving the next assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Opens the flow from the main menu's "Mobile Key", submits the form and waits for the info screen. */
    private fun import(confirmationNumber: String, lastName: String): ActivityController<MobileKeyFlowActivity> {
        val main = Robolectric.setupActivity(MainIceActivity::class.java)
        val menu = main.findViewById<ListView>(R.id.mainactivity_menu)
        waitFor { menu.adapter != null }
        // first throws if the menu has no "Mobile Key" item, which fails the test early.
        val item = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == "Mobile Key" }
        menu.performItemClick(null, item, item.toLong())
        // The intent the menu click started becomes the flow activity's intent. It has no
        // reservation extra, so the form is shown.
        val flow = Robolectric.buildActivity(MobileKeyFlowActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val activity = flow.get()
        activity.findViewById<EditText>(R.id.mobile_key_confirmation_number).setText(confirmationNumber)
        activity.findViewById<EditText>(R.id.mobile_key_last_name).setText(lastName)
        activity.findViewById<android.view.View>(R.id.mobile_key_import_button).performClick()
        // Each outcome screen carries the info tag, so this waits for success and error alike.
        waitFor { activity.supportFragmentManager.findFragmentByTag(MobileKeyInfoScreen.TAG) != null }
        return flow
    }

    private fun title(activity: MobileKeyFlowActivity) = activity.findViewById<android.widget.TextView>(R.id.title).text.toString()

    @Test
    fun importingAReservationGetsItsKeyAndKeepsItForTheOfflineScreen() {
        // The title shows the ready screen; the single stored entry shows that the key was also
        // recorded.
        assertEquals("Your mobile key is ready", title(import("CONF-2002", "Guest").get()))
        val stored = ReservationStore(RuntimeEnvironment.getApplication()).getReservationsWithKeys().single()
        assertEquals("Room 102" to "Harbour View Hotel", stored.roomNumber to stored.hotelName)
    }

    @Test
    fun aWrongLastNameShowsTheImportError() {
        assertEquals("We could not find your reservation", title(import("CONF-2002", "Other").get()))
        // A failed import calls no store method, so nothing is stored.
        assertEquals(0, ReservationStore(RuntimeEnvironment.getApplication()).getAll().size)
    }

    /** Imports the reservation, opens its door from the ready screen and returns the flow and the countdown seen. */
    private fun openDoor(confirmationNumber: String): Pair<MobileKeyFlowActivity, String> {
        val activity = import(confirmationNumber, "Guest").get()
        // Dismissing the ready screen calls keySuccessScreenOnDismiss, which starts opening with
        // the id the import set.
        activity.findViewById<View>(R.id.button_dismiss).performClick()
        val screen = { activity.supportFragmentManager.findFragmentById(R.id.mobile_key_flow_container) }
        // This holds the last countdown text read while the opening screen was visible.
        var countdown = ""
        val deadline = System.currentTimeMillis() + 40_000
        ShadowLooper.idleMainLooper()
        // The countdown and the lock library's scan run on the main looper's clock, moved here with the real one.
        while (screen() is DigitalKeyOpeningFragment && System.currentTimeMillis() < deadline) {
            (screen() as DigitalKeyOpeningFragment).view?.let { countdown = it.findViewById<TextView>(R.id.timerCountdown).text.toString() }
            // Each pass moves the looper clock 20 ms and sleeps 20 ms of real time, so the
            // countdown and the real-time key fetch both make progress. The loop ends when the
            // opening screen is replaced or after 40 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return activity to countdown
    }

    @Test
    fun theReadyKeysOpenTheirRoomsLocksWithTheCountdownThenTheSuccessScreen() {
        val app = RuntimeEnvironment.getApplication()
        // These grants let startOpening pass its location check, provided Bluetooth is on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        // openings counts how often this advertised lock was opened; the check below expects
        // exactly one.
        val lock = StandInJustinLock("00:11:22:33:44:55", "0200", "5a1f0101c0ffee0042").advertise(app, "Room 101", -45)
        val (activity, countdown) = openDoor("CONF-1001")
        // The last text seen must be mm:ss from 00:00 to 00:39, which covers the 30-second start;
        // the failing text is the assertion message.
        assertTrue(countdown, countdown.matches(Regex("00:[0-3]\\d")))
        assertEquals("The door is open. Welcome!", activity.findViewById<TextView>(R.id.successTv).text.toString())
        assertEquals(1, lock.openings)
        // The Ixvobex room 104: its lock opens for the key; once the lock holds another key it refuses it.
        val ixvobex = StandInIxvobexLock("AA:BB:CC:00:01:04", "c2FtcGxlLWtleS0xMDQ=", 80).advertise(app, "104")
        assertEquals("The door is open. Welcome!", openDoor("CONF-4004").first.findViewById<TextView>(R.id.successTv).text.toString())
        assertEquals(1, ixvobex.openings)
        // The same address is advertised again with different key data, and the next opening of
        // that reservation must end on the no-longer-available screen.
        StandInIxvobexLock("AA:BB:CC:00:01:04", "b3RoZXI=", 80).advertise(app, "104")
        assertEquals("Your mobile key is no longer available", title(openDoor("CONF-4004").first))
    }

    /** Grants the Bluetooth and location permissions and turns Bluetooth off. */
    private fun bluetoothTurnedOff(): ShadowBluetoothAdapter {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        // Turning off the shadow adapter makes the activity's isEnabled check fail, so
        // startOpening shows the Bluetooth screen.
        return shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).apply { setEnabled(false) }
    }

    @Test
    fun theBluetoothScreensTryAgainStillWorksAfterTheFlowIsRecreated() {
        val bluetooth = bluetoothTurnedOff()
        val flow = import("CONF-2002", "Guest")
        // Dismissing the ready screen runs startOpening, which stops at the Bluetooth screen
        // because the adapter is off.
        flow.get().findViewById<View>(R.id.button_dismiss).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Bluetooth is off", title(flow.get()))
        // On recreation, the saved id and the restored Bluetooth fragment make onCreate show that
        // screen anew, with a live try-again callback.
        val activity = flow.recreate().get()
        bluetooth.setEnabled(true)
        // Pressing try again reruns the checks, which now pass, so the opening fragment replaces
        // the message.
        activity.findViewById<View>(R.id.button).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mobile_key_flow_container) is DigitalKeyOpeningFragment)
        activity.finish()
        // Destroying the activity runs stopOpening, which removes the countdown and stops the
        // scan.
        flow.pause().stop().destroy()
    }

    @Test
    fun theOfflineScreensKeyAsksForBluetoothThenScansUntilTheTimeout() {
        val bluetooth = bluetoothTurnedOff()
        // The flow is started from a plain activity, so the started intent carries the reservation
        // extras and onCreate goes straight to startOpening.
        val host = Robolectric.setupActivity(Activity::class.java)
        startLockScanning(host, Reservation("res-101", "Room 101", "Harbour View Hotel", "res-101"))
        val activity = Robolectric.buildActivity(MobileKeyFlowActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals("Bluetooth is off", title(activity))
        bluetooth.setEnabled(true)
        activity.findViewById<View>(R.id.button).performClick()
        // The key is made in real time (the SDK polls the key server), the countdown runs on the looper's clock.
        val deadline = System.currentTimeMillis() + 40_000
        while (activity.supportFragmentManager.findFragmentByTag(MobileKeyInfoScreen.TAG) == null && System.currentTimeMillis() < deadline) {
            // 500 ms of looper time per pass runs the 30-second countdown out within about 61
            // passes while the key is fetched in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
        }
        // The timeout screen is tagged, which ends the wait loop above.
        assertEquals("Lock scanning paused", title(activity))
        // The lock library's opening still under way ends on its own 10 s timeout, as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }
}
