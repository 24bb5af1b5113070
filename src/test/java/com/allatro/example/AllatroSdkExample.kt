package com.allatro.example

import android.app.Application
import com.allatro.android.logger.BaseLogger
import com.allatro.android.logger.LogWriter
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.CustomEnvironment
import com.allatro.mobilesdk.digitalkey.api.CheckInState
import com.allatro.mobilesdk.digitalkey.assaabloy.AssaAbloyKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.Consumer
import com.allatro.mobilesdk.digitalkey.ixvobex.IxvobexKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.salto.SaltoKeyCreatorFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.kcs.KcsStandIn
import standin.keystore.AndroidKeyStoreProvider
import java.util.concurrent.CompletableFuture

/**
 * Runs the digital-key SDK's public calls against the KCS stand-in, printing each result:
 * {@code mvn -q test -Dtest=AllatroSdkExample}.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AllatroSdkExample {

    /**
     * Returns the success value, or throws the IllegalStateException that the failure consumer
     * stored; any stored value that is an Exception is thrown, even one passed to the success
     * consumer.
     */
    private fun <T> call(what: String, start: (Consumer<T>, Consumer<Any>) -> Unit): T {
        var result: Any? = null
        // A null success value is stored as Unit, because a stored null would look like "no answer
        // yet" and the loop would wait out the full 30 seconds.
        start(Consumer { result = it ?: Unit }, Consumer { result = IllegalStateException("$what failed: $it") })
        val deadline = System.currentTimeMillis() + 30_000
        // Main-looper callbacks run only when the shadow looper is idled here, and the sleep gives
        // other threads time between passes.
        while (result == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        if (result is Exception) throw result as Exception
        println("$what: $result")
        @Suppress("UNCHECKED_CAST") return result as T
    }

    /**
     * Only SUCCESS or ERROR ends the wait, and ERROR counts as a result, not a failure; any other
     * state is printed, so IN_PROGRESS followed by SUCCESS prints one line and then returns
     * SUCCESS.
     */
    private fun states(what: String, observe: (Consumer<CheckInState>, Consumer<Any>) -> Unit) =
        call<CheckInState>(what) { done, failed ->
            observe({ if (it == CheckInState.SUCCESS || it == CheckInState.ERROR) done.accept(it) else println("$what: $it") }, failed)
        }

    @Test
    fun runTheSdk() {
        AndroidKeyStoreProvider.install()
        val kcs = KcsStandIn.start(0)
        // Drops every log line and reports each upload as already complete.
        val logWriter = object : LogWriter {
            override fun write(line: String) {}
            override fun upload() = CompletableFuture.completedFuture<Any>(Unit)
        }
        val sdk = call<AllatroMobileSdkWithListeners>("build") { ok, failed ->
            AllatroMobileSdkWithListeners.build(
                RuntimeEnvironment.getApplication(), CustomEnvironment(kcs.baseUrl(), kcs.baseUrl() + "/account"),
                object : AllatroSdkCredentialsProvider { override val apiToken = "sample-guest-token" }, "example",
                listOf(SaltoKeyCreatorFactory(), AssaAbloyKeyCreatorFactory(), IxvobexKeyCreatorFactory()), ok, { failed.accept(it) },
                false, "fcm-token", BaseLogger("example", logWriter)
            )
        }
        call<String>("app install") { ok, failed -> sdk.getAppInstall(ok, failed::accept) }
        // Replaces the "fcm-token" passed at build time.
        call<Unit>("push token") { ok, failed -> sdk.updateFcmToken("fcm-token-2", { ok.accept(Unit) }, failed::accept) }
        call<Any>("user") { ok, failed -> sdk.getUserInfo(ok::accept, failed::accept) }
        call<Any>("active reservations") { ok, failed -> sdk.getActiveReservationsList(ok::accept, failed::accept) }
        call<Any>("reservation res-101") { ok, failed -> sdk.getReservationById("res-101", ok::accept, failed::accept) }
        call<Any>("folio") { ok, failed -> sdk.getFolio("res-101", ok::accept, failed::accept) }
        // Only the ticket id is kept as the printed result.
        call<Any>("expedited check-in") { ok, failed ->
            sdk.requestExpeditedCheckIn("res-101", "arriving at 11", System.currentTimeMillis(), { ok.accept(it.id) }, failed::accept)
        }
        call<Unit>("check-in started") { ok, failed -> sdk.startMobileCheckIn("res-101", { ok.accept(Unit) }, failed::accept) }
        // Waits for the check-in started on the line above to reach a final state.
        states("check-in") { s, failed -> sdk.observeMobileCheckInState("res-101", s, failed::accept) }
        // CONF-2002 is the confirmation number that AllatroSdkTest expects to find res-102, the
        // reservation checked out below.
        call<Any>("import by confirmation number") { ok, failed ->
            sdk.tryToImportReservation("CONF-2002", "Guest", { ok.accept(it.type) }, failed::accept)
        }
        call<Any>("import by loyalty number") { ok, failed ->
            sdk.tryToImportReservationByLoyaltyNumber("LOY-77", "Guest", { ok.accept(it.reservations.map { r -> r.id }) }, failed::accept)
        }
        call<Any>("most recent checked in") { ok, failed -> sdk.getMostRecentCheckedInReservation({ ok.accept(it.id) }, failed::accept) }
        call<Unit>("check-out started") { ok, failed -> sdk.startMobileCheckOut("res-102", { ok.accept(Unit) }, failed::accept) }
        states("check-out") { s, failed -> sdk.observeMobileCheckOutState("res-102", s, failed::accept) }
        call<Any>("key of res-101") { ok, failed -> sdk.getDigitalKey("res-101", ok::accept, failed::accept) }
        call<Unit>("key status") { ok, failed -> sdk.synchronizeKeyStatus("res-101", { ok.accept(Unit) }, failed::accept) }
        // hasDigitalKey and removeDigitalKey take no failure consumer, so these two steps end only
        // on success or at the deadline.
        call<Boolean>("has key") { ok, _ -> sdk.hasDigitalKey("res-101", ok) }
        call<Unit>("key removed") { ok, _ -> sdk.removeDigitalKey("res-101") { ok.accept(Unit) } }
        call<Unit>("destroyed") { ok, failed -> sdk.destroy({ ok.accept(Unit) }, failed::accept) }
        // After destroy, AllatroSdkTest expects this count to be 0.
        println("app installs left on the backend: ${kcs.appInstallCount()}")
        kcs.stop()
    }
}
