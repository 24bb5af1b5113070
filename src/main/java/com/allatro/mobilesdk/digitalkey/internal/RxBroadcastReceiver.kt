package com.allatro.mobilesdk.digitalkey.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposables

/**
 * Converts [BroadcastReceiver] into [Observable].
 * Clients should dispose their subscription when they are not interested into receiving intents anymore;
 * the receiver is then unregistered.
 *
 * Example:
 *
 * <pre>
 * Observable<Intent> o = RxBroadcastReceiver.Companion.from(context, SOME_INTENT_FILTER_ACTION);
 * Disposable d = o.subscribe(x -> doSomethingWithIntent(x)); // subscription
 * // when interest is gone
 * d.dispose()
 * </pre>
 */
internal class RxBroadcastReceiver {
    companion object {
        fun from(ctx: Context, action: String): Observable<Intent> {
            // Emits each received Intent unchanged.
            return from(ctx, action) { emitter, i -> emitter.onNext(i) }
        }

        fun <T> from(ctx: Context,
                     action: String,
                     handleOnReceive: (ObservableEmitter<T>, Intent) -> Unit): Observable<T> {
            val filter = IntentFilter(action)
            return from(ctx, filter, handleOnReceive)
        }

        fun <T> from(context: Context,
                     intentFilter: IntentFilter,
                     handleOnReceive: (ObservableEmitter<T>, Intent) -> Unit): Observable<T> {
            // Every matching broadcast goes to handleOnReceive, which decides what to emit;
            // nothing here completes the stream.
            return Observable.create { emitter ->
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        handleOnReceive(emitter, intent)
                    }
                }
                // The disposable is set before registering, so disposing the subscription always
                // unregisters this receiver.
                emitter.setDisposable(Disposables.fromRunnable {
                    context.unregisterReceiver(receiver)
                })
                // Registration happens once per subscriber, so each subscription gets its own
                // receiver.
                context.registerReceiver(receiver, intentFilter)
            }
        }
    }
}
