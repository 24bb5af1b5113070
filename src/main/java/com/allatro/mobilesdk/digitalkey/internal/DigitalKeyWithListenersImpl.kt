/*
 * Adapts the Rx scanning key to a listener-style API. Each scan runs on the IO scheduler and
 * reports results on the Android main thread. Every active scan is kept in one shared container,
 * so stopScanning cancels all of them at once.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.listeners.DigitalKeyWithListeners
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

internal class DigitalKeyWithListenersImpl(private val rxKey: DigitalKeyWithRx) :
        DigitalKeyWithListeners {

    private val subscriptions = CompositeDisposable()

    override fun startScanning(listener: DigitalKeyWithListeners.LockScanningListener) {
        // Any stream error reaches the listener as UNLOCK_FAIL rather than as an exception.
        // Because an error ends the stream, further results need a new startScanning call.
        val disposable = rxKey.startScanning()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result -> listener.onUnlockResultReceived(result) },
                        { listener.onUnlockResultReceived(UnlockResult.UNLOCK_FAIL) })
        subscriptions.addAll(disposable)
    }

    override fun stopScanning() {
        // clear() disposes every scan started so far but leaves the container reusable, so
        // scanning can be started again later.
        subscriptions.clear()
    }
}
