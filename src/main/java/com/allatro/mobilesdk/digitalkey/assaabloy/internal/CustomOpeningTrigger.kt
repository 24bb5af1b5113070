/*
 * Watches lock (reader) connection events from the mobile keys BLE SDK as a tap opening trigger,
 * logs them, and republishes each outcome as an OpeningStatus on a relay that callers read through
 * getCurrentStatus. onCreate registers this object as a ReaderConnectionListener through
 * ReaderRegisterWrapper, and onDestroy unregisters it. When a connection closes, a status payload
 * with data is turned into SUCCESS or REJECTED with ByteArrayHelper; otherwise the SDK's own
 * status is passed on. Failed connections forward their status if it is not null.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import android.content.Context

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.helper.ByteArrayHelper
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.helper.ReaderRegisterWrapper

import io.reactivex.Observable

open class CustomOpeningTrigger(private val context: Context, private val logger: Logger) :
    TapOpeningTrigger(context), ReaderConnectionListener {

    /**
     * A PublishRelay keeps no last value, so a subscriber sees only statuses emitted after it
     * subscribes, and a relay never sends a terminal event that would end the stream.
     */
    private val status: Relay<OpeningStatus> = PublishRelay.create()
    private val readerRegister: ReaderRegisterWrapper = ReaderRegisterWrapper()

    /**
     * Returns the relay typed as an Observable, so subscribers receive statuses but the returned
     * type has no accept method.
     */
    open fun getCurrentStatus(): Observable<OpeningStatus> {
        return status
    }

    override fun onCreate() {
        super.onCreate()
        logger.info("AssaAbloy opening trigger started (lock scanning is started)")
        // Passing this as the listener is what routes the connection callbacks below to this
        // object; it pairs with unregister in onDestroy.
        readerRegister.register(context, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.info("AssaAbloy opening trigger stopped")
        readerRegister.unregister()
    }

    override fun onReaderConnectionOpened(reader: Reader?, openingType: OpeningType?) {
        logger.info("AssaAbloy reader connection opened. Currently used opening type '$openingType'")
    }

    override fun onReaderConnectionClosed(reader: Reader?, openingResult: OpeningResult) {
        logger.info("AssaAbloy reader (lock) connection closed, openingStatus: ${openingResult.getOpeningStatus()}")
        // A null payload, or one without data, falls through to the else branch and emits the
        // SDK's own status unchanged.
        val openingResultStatusPayload = openingResult.getStatusPayload()
        if (openingResultStatusPayload != null && ByteArrayHelper.containsData(openingResultStatusPayload)) {
            // When the payload has data, it decides the outcome: SUCCESS if it reports an unlock,
            // otherwise REJECTED, whatever openingResult.getOpeningStatus() says.
            if (ByteArrayHelper.didUnlock(openingResultStatusPayload)) {
                val detailed = ByteArrayHelper.detailedUnlockReason(openingResultStatusPayload)
                logger.info("Door opened, result: $detailed")
                status.accept(OpeningStatus.SUCCESS)
            } else {
                val detailed = ByteArrayHelper.detailedDidNotUnlockReason(openingResultStatusPayload)
                logger.info("Door not opened, result: $detailed")
                status.accept(OpeningStatus.REJECTED)
            }
        } else {
            status.accept(openingResult.getOpeningStatus())
        }
    }

    override fun onReaderConnectionFailed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus?) {
        logger.info("AssaAbloy reader connection failed. openingStatus: '$openingStatus'")
        // A null status emits nothing, so subscribers get no event for that failure.
        openingStatus?.let { status.accept(it) }
    }

    override fun onScanReceived(reader: Reader?): OpeningTriggerAction {
        logger.info("AssaAbloy reader (lock) is found: ${reader?.let { log(it) }}")

        // This check only chooses which message to log; the returned action does not depend on it.
        if (reader != null && reader.isInRange(OpeningType.PROXIMITY))
            logger.info("AssaAbloy reader (lock) is ready to be opened")
        else
            logger.info("AssaAbloy reader (lock) is not valid or out of range: bleReader=$reader")

        // The action is left entirely to TapOpeningTrigger.
        return super.onScanReceived(reader)
    }

    /**
     * Builds a multi-line diagnostic of the reader's range, support and state values; it is called
     * only with a non-null reader.
     */
    private fun log(reader: Reader): String {
        return "Reader: $reader\n" +
                "Info: isInMotionRange=${reader.isInMotionRange}\n" +
                "isInProximityRange=${reader.isInProximityRange}\n" +
                "isInSeamlessRange=${reader.isInSeamlessRange}\n" +
                "isNfcTapPreferred=${reader.isNfcTapPreferred}\n" +
                "isInRange (APPLICATION SPECIFIC)=${reader.isInRange(OpeningType.APPLICATION_SPECIFIC)}\n" +
                "isInRange (SEAMLESS)=${reader.isInRange(OpeningType.SEAMLESS)}\n" +
                "isInRange (MOTION)=${reader.isInRange(OpeningType.MOTION)}\n" +
                "isInRange (PROXIMITY)=${reader.isInRange(OpeningType.PROXIMITY)}\n" +
                "name=${reader.getName()}\n" +
                "address=${reader.address()}\n" +
                "reader_state=${reader.readerState()}\n" +
                "movement=${reader.getMovement()}\n" +
                "support_opening_type (APPLICATION_SPECIFIC)=${reader.supportsOpeningType(OpeningType.APPLICATION_SPECIFIC)}\n" +
                "support_opening_type (SEAMLESS)=${reader.supportsOpeningType(OpeningType.SEAMLESS)}\n" +
                "support_opening_type (MOTION)=${reader.supportsOpeningType(OpeningType.MOTION)}\n" +
                "support_opening_type (PROXIMITY)=${reader.supportsOpeningType(OpeningType.PROXIMITY)}\n"
    }
}
