package com.allatro.mobilesdk.digitalkey

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.allatro.android.logger.BaseLogger
import com.allatro.android.logger.LogWriter
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationKeyType
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.CheckInState
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.AllatroSdkCreationError
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.KeyCreationError
import com.allatro.mobilesdk.digitalkey.assaabloy.AssaAbloyKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.ixvobex.IxvobexKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.salto.SaltoKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.listeners.Consumer
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.ImportResultType
import android.Manifest
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.kcs.KcsStandIn
import stub.locks.StandInAssaAbloyReader
import stub.locks.StandInJustinLock
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.allatro.mobilesdk.digitalkey.listeners.DigitalKeyWithListeners
import standin.keystore.AndroidKeyStoreProvider
import java.util.concurrent.CompletableFuture

/** The digital-key SDK as a host builds it, against the KCS stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AllatroSdkTest {
    private lateinit var kcs: KcsStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        kcs = KcsStandIn.start(0)
    }

    @After
    fun tearDown() = kcs.stop()

    /** Waits on the main looper for a listener's result. */
    private fun <T> await(start: (Consumer<T>, Consumer<Throwable>) -> Unit): T {
        // A null holder means no answer yet, so even a null success value ends the wait because it
        // is wrapped in Result.success.
        var result: Result<T>? = null
        start(Consumer { result = Result.success(it) }, Consumer { result = Result.failure(it) })
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // A stored failure is rethrown, which lets runCatching in the tests catch it; if 20
        // seconds pass with no answer, `result!!` throws instead.
        return result!!.getOrThrow()
    }

    /**
     * Builds with no key-creator factories unless given some; a creation error becomes an
     * IllegalStateException carrying the error's name, which is what
     * buildReportsAnUnreachableBackendAsNetworkError compares.
     */
    private fun build(factories: List<KeyCreatorFactory> = emptyList()): AllatroMobileSdkWithListeners = await { ok, failed ->
        val logWriter = object : LogWriter {
            override fun write(line: String) {}
            override fun upload() = CompletableFuture.completedFuture<Any>(Unit)
        }
        AllatroMobileSdkWithListeners.build(
            RuntimeEnvironment.getApplication(), CustomEnvironment(kcs.baseUrl(), kcs.baseUrl()),
            object : AllatroSdkCredentialsProvider { override val apiToken = "sample-guest-token" },
            "com.tornelia.icedroidplus.core", factories, ok,
            { failed.accept(IllegalStateException(it.name)) }, false, "fcm-1", BaseLogger("test", logWriter)
        )
    }

    @Test
    fun buildCreatesTheAppInstallThenReusesIt() {
        val sdk = build()
        val id = await<String> { ok, failed -> sdk.getAppInstall(ok, failed) }
        assertEquals(id, await<String> { ok, failed -> build().getAppInstall(ok, failed) })
        assertEquals(1, kcs.appInstallCount())
        await<Unit> { ok, failed -> sdk.updateFcmToken("fcm-2", { ok.accept(Unit) }, failed) }
    }

    @Test
    fun buildReportsAnUnreachableBackendAsNetworkError() {
        kcs.stop()
        val error = runCatching { build() }.exceptionOrNull()
        assertEquals(AllatroSdkCreationError.NETWORK_ERROR.name, error?.message)
    }

    @Test
    fun reservationsUserAndFolio() {
        val sdk = build()
        // Before any import the account has exactly one active reservation, and single() fails on
        // any other count.
        val reservation = await { ok, failed -> sdk.getActiveReservationsList(ok, failed) }.single()
        assertEquals("res-101", reservation.id)
        assertEquals(AllatroReservationKeyType.SALTO, reservation.lockType)
        assertEquals("Room 101", reservation.room)
        assertEquals("Harbour View Hotel", reservation.hotel.hotelName)
        assertEquals("CONF-1001", await { ok, failed -> sdk.getReservationById("res-101", ok, failed) }.confirmationNumber)
        assertEquals("Alex", await { ok, failed -> sdk.getUserInfo(ok, failed) }.firstName)
        val folio = await { ok, failed -> sdk.getFolio("res-101", ok, failed) }
        assertEquals(listOf("Room charge", "Restaurant"), folio.billItems.map { it.itemDescription })
        assertEquals(213.5f, folio.currentBalance.amount)
    }

    @Test
    fun checkInGoesInProgressThenSuccess() {
        val sdk = build()
        await<Unit> { ok, failed -> sdk.startMobileCheckIn("res-101", { ok.accept(Unit) }, failed) }
        val states = mutableListOf<CheckInState>()
        // Only SUCCESS completes the wait, so an ERROR state would leave the test to time out in
        // await.
        await<Unit> { ok, failed ->
            sdk.observeMobileCheckInState("res-101", { states.add(it); if (it == CheckInState.SUCCESS) ok.accept(Unit) }, failed)
        }
        assertEquals(listOf(CheckInState.IN_PROGRESS, CheckInState.SUCCESS), states)
        // The check-in moves res-101 into the CHECKED_IN state.
        assertEquals(AllatroReservationState.CHECKED_IN, await { ok, failed -> sdk.getMostRecentCheckedInReservation(ok, failed) }.state)
    }

    @Test
    fun expeditedCheckInFilesATicket() {
        val sdk = build()
        val ticket = await { ok, failed -> sdk.requestExpeditedCheckIn("res-101", "late arrival", 1_800_000_000_000, ok, failed) }
        assertEquals("res-101", ticket.reservationId)
        assertEquals("hotel-1", kcs.tickets().single().get("affiliate_id").asString)
    }

    @Test
    fun importFindsAReservationAndRefusesAWrongLastName() {
        val sdk = build()
        // The lower-case "guest" still matches, so the last-name comparison accepts a difference
        // in case here.
        val found = await { ok, failed -> sdk.tryToImportReservation("CONF-2002", "guest", ok, failed) }
        assertEquals(ImportResultType.SUCCESS, found.type)
        assertEquals("res-102", found.reservation?.id)
        assertEquals(ImportResultType.LAST_NAME_NOT_MATCH,
            await { ok, failed -> sdk.tryToImportReservation("CONF-3003", "Other", ok, failed) }.type)
        assertEquals(ImportResultType.NOT_FOUND,
            await { ok, failed -> sdk.tryToImportReservation("CONF-9999", "Guest", ok, failed) }.type)
        assertEquals(listOf("res-102", "res-103"),
            await { ok, failed -> sdk.tryToImportReservationByLoyaltyNumber("LOY-77", "Guest", ok, failed) }.reservations.map { it.id })
        // 3 = res-101 plus res-102 and res-103 from the imports; res-102 comes back from two
        // imports but counts once, and the refused CONF-3003 lookup adds nothing.
        assertEquals(3, await { ok, failed -> sdk.getActiveReservationsList(ok, failed) }.size)
        // The second LOY-88 reservation has no room and comes back as an empty string.
        assertEquals(listOf("Room 104", ""),
            await { ok, failed -> sdk.tryToImportReservationByLoyaltyNumber("LOY-88", "Guest", ok, failed) }.reservations.map { it.room })
    }

    @Test
    fun destroyRemovesTheAppInstall() {
        val sdk = build()
        val id = await<String> { ok, failed -> sdk.getAppInstall(ok, failed) }
        await<Unit> { ok, failed -> sdk.destroy({ ok.accept(Unit) }, failed) }
        assertEquals(0, kcs.appInstallCount())
        // After destroy, the same SDK instance can no longer return an app install.
        assertTrue(runCatching { await<String> { ok, failed -> sdk.getAppInstall(ok, failed) } }.isFailure)
        // A fresh build after destroy creates a new app install with a different id.
        assertNotEquals(id, await<String> { ok, failed -> build().getAppInstall(ok, failed) })
    }

    /**
     * A key-creation error becomes an IllegalStateException carrying the error's name, so
     * aLockTypeWithoutKeyCreatorIsRefused can compare it with `.name`.
     */
    private fun keyOf(sdk: AllatroMobileSdkWithListeners, reservationId: String) = await { ok, failed ->
        sdk.getDigitalKey(reservationId, ok, { failed.accept(IllegalStateException(it.name)) })
    }

    /**
     * hasDigitalKey has no failure callback, so only its answer or the await deadline ends the
     * wait.
     */
    private fun hasKey(sdk: AllatroMobileSdkWithListeners, reservationId: String) =
        await<Boolean> { ok, _ -> sdk.hasDigitalKey(reservationId, ok) }

    @Test
    fun keysAreCreatedPerVendorThenFoundAgainSyncedAndRemoved() {
        val sdk = build(listOf(SaltoKeyCreatorFactory(), AssaAbloyKeyCreatorFactory(), IxvobexKeyCreatorFactory()))
        keyOf(sdk, "res-101")
        keyOf(sdk, "res-101")
        assertEquals(listOf("active"), kcs.keyStates("res-101"))
        assertTrue(hasKey(sdk, "res-101"))
        // These imports bring res-102 and res-104 into the account before their keys are
        // requested.
        await { ok, failed -> sdk.tryToImportReservation("CONF-2002", "Guest", ok, failed) }
        keyOf(sdk, "res-102")
        assertTrue(hasKey(sdk, "res-102"))
        await { ok, failed -> sdk.tryToImportReservation("CONF-4004", "Guest", ok, failed) }
        keyOf(sdk, "res-104")
        assertEquals(listOf("active"), kcs.keyStates("res-104"))

        kcs.revokeKeys("res-101")
        await<Unit> { ok, failed -> sdk.synchronizeKeyStatus("res-101", { ok.accept(Unit) }, { failed.accept(IllegalStateException(it.name)) }) }
        assertFalse(hasKey(sdk, "res-101"))
        // Removing the key on the device alone is enough for hasKey to report false.
        await<Unit> { ok, _ -> sdk.removeDigitalKey("res-102") { ok.accept(Unit) } }
        assertFalse(hasKey(sdk, "res-102"))
    }

    @Test
    fun aLockTypeWithoutKeyCreatorIsRefused() {
        // With only the Salto factory registered, res-103's lock type has no creator, so key
        // creation fails with NOT_SUPPORTED_KEY_TYPE.
        val sdk = build(listOf(SaltoKeyCreatorFactory()))
        await { ok, failed -> sdk.tryToImportReservation("CONF-3003", "Guest", ok, failed) }
        val error = runCatching { keyOf(sdk, "res-103") }.exceptionOrNull()
        assertEquals(KeyCreationError.NOT_SUPPORTED_KEY_TYPE.name, error?.message)
    }

    /** Scans with the key until its first result; tick moves the device side on. */
    private fun firstResult(key: DigitalKeyWithListeners, tick: () -> Unit): UnlockResult {
        // Scanning stops after the first result or after 1000 ticks (each tick followed by a 10 ms
        // sleep); with no result, `result!!` throws.
        var result: UnlockResult? = null
        key.startScanning { result = it }
        var ticks = 0
        while (result == null && ticks++ < 1000) tick().also { Thread.sleep(10) }
        key.stopScanning()
        return result!!
    }

    private fun scan(sdk: AllatroMobileSdkWithListeners, lockKeyHex: String): Pair<UnlockResult, StandInJustinLock> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val lock = StandInJustinLock("00:11:22:33:44:55", "0200", lockKeyHex).advertise(app, "Room 101", -45)
        // The lock library's scan window runs on the main looper's clock.
        return firstResult(keyOf(sdk, "res-101")) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) } to lock
    }

    @Test
    fun theReservationsKeyOpensItsLockAndAWrongLockRefusesIt() {
        val sdk = build(listOf(SaltoKeyCreatorFactory()))
        // The first lock's key hex matches res-101's key, so the scan reports success and the lock
        // counts one opening.
        val (opened, lock) = scan(sdk, "5a1f0101c0ffee0042")
        assertEquals(UnlockResult.UNLOCK_SUCCESS to 1, opened to lock.openings)
        // A lock with a different key refuses res-101's key and records no opening.
        val (refused, other) = scan(sdk, "0badc0de")
        assertEquals(UnlockResult.UNLOCK_FAIL to 0, refused to other.openings)
    }

    @Test
    fun anAssaAbloyKeyOpensItsReaderAndAnotherReaderRefusesIt() {
        val sdk = build(listOf(AssaAbloyKeyCreatorFactory()))
        await { ok, failed -> sdk.tryToImportReservation("CONF-2002", "Guest", ok, failed) }
        val key = keyOf(sdk, "res-102")
        val code = MobileKeysApi.getInstance().mobileKeys.listMobileKeys().single().cardNumber.toInt()
        // The reader given the key's own card number opens; the one given that number plus one
        // refuses. Each tick is a reader tap followed by idling the main looper.
        val results = listOf(code, code + 1).map {
            val reader = StandInAssaAbloyReader("Room 102", "AA:BB:CC:00:01:02", it)
            firstResult(key) { reader.tap(); ShadowLooper.idleMainLooper() }
        }
        assertEquals(listOf(UnlockResult.UNLOCK_SUCCESS, UnlockResult.UNLOCK_FAIL), results)
    }
}
