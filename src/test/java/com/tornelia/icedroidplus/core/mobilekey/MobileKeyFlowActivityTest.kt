package com.tornelia.icedroidplus.core.mobilekey

import android.widget.EditText
import android.widget.ListView
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.activities.MainIceActivity
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationStore
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.stubs.IcsServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The mobile-key flow from the main menu's "Mobile Key", with the sample hotel's SDK settings. */
@RunWith(RobolectricTestRunner::class)
class MobileKeyFlowActivityTest {
    private lateinit var ics: IcsServer

    @Before
    fun setUp() {
        ics = IcsServer()
        val settings = ics.data.getAsJsonObject("settings").deepCopy().apply { addProperty("icsUrl", ics.url()) }
        GlobalSettings.getInstance().parsePropertyJson(settings.toString())
        IceDescriptions.load(JSONObject(ics.data.getAsJsonObject("descriptions").get("1").toString()))
        IceApp.get(RuntimeEnvironment.getApplication()).iceAllatroGlue.initCredentialsProvider()
    }

    @After
    fun tearDown() = ics.close()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Opens the flow from the main menu's "Mobile Key", submits the form and waits for the info screen. */
    private fun import(confirmationNumber: String, lastName: String): MobileKeyFlowActivity {
        val main = Robolectric.setupActivity(MainIceActivity::class.java)
        val menu = main.findViewById<ListView>(R.id.mainactivity_menu)
        waitFor { menu.adapter != null }
        val item = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == "Mobile Key" }
        menu.performItemClick(null, item, item.toLong())
        val activity = Robolectric.buildActivity(MobileKeyFlowActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        activity.findViewById<EditText>(R.id.mobile_key_confirmation_number).setText(confirmationNumber)
        activity.findViewById<EditText>(R.id.mobile_key_last_name).setText(lastName)
        activity.findViewById<android.view.View>(R.id.mobile_key_import_button).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag(MobileKeyInfoScreen.TAG) != null }
        return activity
    }

    private fun title(activity: MobileKeyFlowActivity) = activity.findViewById<android.widget.TextView>(R.id.title).text.toString()

    @Test
    fun importingAReservationGetsItsKeyAndKeepsItForTheOfflineScreen() {
        assertEquals("Your mobile key is ready", title(import("CONF-2002", "Guest")))
        val stored = ReservationStore(RuntimeEnvironment.getApplication()).getReservationsWithKeys().single()
        assertEquals("Room 102" to "Harbour View Hotel", stored.roomNumber to stored.hotelName)
    }

    @Test
    fun aWrongLastNameShowsTheImportError() {
        assertEquals("We could not find your reservation", title(import("CONF-2002", "Other")))
        assertEquals(0, ReservationStore(RuntimeEnvironment.getApplication()).getAll().size)
    }
}
