/*
 * Runs one opening attempt per subscription through the vendor library: it registers a local
 * broadcast receiver for lock results, binds the vendor's OpenLockService with the key, and
 * completes with that attempt's OpenResult. Each result is then mapped to an UnlockResult, and the
 * base InfiniteLockOpener receives the attempt delay and the io scheduler.
 */
package com.allatro.mobilesdk.digitalkey.ixvobex.internal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.InfiniteLockOpener
import com.ixvobex.smartphone_key.OpenResult
import com.ixvobex.smartphone_key.listeners.LockListener
import com.ixvobex.smartphone_key.net.model.IxvobexKey
import com.ixvobex.smartphone_key.receiver.LockResult
import com.ixvobex.smartphone_key.receiver.OpenLockReceiver
import com.ixvobex.smartphone_key.service.OpenLockService
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Opens Ixvobex locks through the library's OpenLockService; each attempt ends in its OpenResult.
 */
internal class IxvobexLockOpener(
    private val context: Context,
    ioScheduler: Scheduler = Schedulers.io()
) : InfiniteLockOpener<IxvobexKey, OpenResult>(NEXT_ATTEMPT_DELAY_SECONDS, ioScheduler) {

    override fun startOpening(vendorKey: IxvobexKey, logger: Logger): Single<OpenResult> = Single.create { emitter ->
        val receiver = OpenLockReceiver(vendorKey, object : LockListener {
            override fun onDeviceFound() = logger.info("Ixvobex lock '${vendorKey.lockName}' found")
            override fun onFailure(result: OpenResult) = emitter.onSuccess(result)
            override fun onLockOpened(result: OpenResult) = emitter.onSuccess(result)
        })
        // The connection ignores its callbacks and is used only to bind the service and later
        // unbind it.
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        // The receiver is registered before the service is bound, so an early result broadcast is
        // not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, OpenLockReceiver.createFilter())
        // Runs on disposal and also after the single succeeds, so the receiver is removed and the
        // service unbound either way.
        emitter.setCancellable {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
            context.unbindService(connection)
        }
        context.bindService(
            Intent(context, OpenLockService::class.java).putExtra("ixvobex_key", vendorKey), connection, Context.BIND_AUTO_CREATE
        )
    }

    /**
     * For example, KEY_EXPIRED maps to UNLOCK_FAIL_KEY_REVOKED, while any LockResult not listed
     * maps to UNLOCK_FAIL.
     */
    override fun mapUnlockResultFunc(vendorOpeningResult: OpenResult): UnlockResult = when (vendorOpeningResult.result) {
        LockResult.DOORS_OPEN_SUCCESS -> UnlockResult.UNLOCK_SUCCESS
        LockResult.KEY_REJECTED, LockResult.KEY_EXPIRED -> UnlockResult.UNLOCK_FAIL_KEY_REVOKED
        else -> UnlockResult.UNLOCK_FAIL
    }

    /** Errors (not lock results) are retried once. */
    override fun retryFunction(errors: Flowable<out Throwable>, logger: Logger): Flowable<out Any> = errors.take(1)

    companion object {
        private const val NEXT_ATTEMPT_DELAY_SECONDS = 3L
    }
}
