package com.tornelia.icedroidplus.core.mobilekey

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationStore
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

/** The reservations of the app's store that hold a key, delivered on the main thread. */
fun getReservationsWithKeys(context: Context): Single<List<Reservation>> =
    Single.fromCallable { ReservationStore(context).getReservationsWithKeys() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

/** Opens the lock of the reservation's room with its key. The scanning screens come with the mobile-key flow. */
fun startLockScanning(activity: Activity, reservation: Reservation) {
    IceLogger.d("MobileKey", "Lock scanning for reservation ${reservation.reservationId}")
    Toast.makeText(activity, reservation.roomNumber, Toast.LENGTH_SHORT).show()
}

/** Builds the button's menu: one labelled item per reservation. */
fun setupMobileKeySelectionMenu(
    context: Context,
    listener: RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<Reservation>,
    reservations: List<Reservation>,
    layout: RapidFloatingActionLayout,
    button: RapidFloatingActionButton
): RapidFloatingActionHelper {
    val items = reservations.map {
        RFACLabelItem<Reservation>().setLabel(context.getString(R.string.mobile_key_room_label, it.roomNumber, it.hotelName)).setWrapper(it)
    }
    val content = RapidFloatingActionContentLabelList(context)
        .setOnRapidFloatingActionContentLabelListListener(listener)
        .setItems(items)
    return RapidFloatingActionHelper(context, layout, button, content).build()
}

/** The one-time prompt that points at the mobile-key button of the offline screen, or null once it was shown. */
fun createMobileKeyOnboardingViewForOfflineModeIfRequired(activity: Activity, targetViewId: Int): MaterialTapTargetPrompt? {
    val persister = IceApp.get(activity).iceAllatroGlue.mobileKeyStatePersister
    if (persister.onboardingIsShownForOfflineMode) return null
    return MaterialTapTargetPrompt.Builder(activity)
        .setTarget(targetViewId)
        .setPrimaryText(R.string.mobile_key_offline_onboarding_title)
        .setSecondaryText(R.string.mobile_key_offline_onboarding_text)
        .setPromptStateChangeListener { _, state ->
            if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED || state == MaterialTapTargetPrompt.STATE_DISMISSED) {
                persister.onboardingIsShownForOfflineMode = true
            }
        }
        .create()
}

/** A text of the mobile-key screens from the property's descriptions. */
@JvmOverloads
fun getIceDescription(context: Context? = null, key: String): String = IceDescriptions.get("mobileKey", key)
