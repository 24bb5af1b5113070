package com.tornelia.icedroidplus.core.application

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.CustomEnvironment
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationWithDetails
import com.allatro.mobilesdk.digitalkey.assaabloy.AssaAbloyKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners
import com.allatro.mobilesdk.digitalkey.listeners.AllatroMobileSdkWithListeners.AllatroSdkCreationError
import com.allatro.mobilesdk.digitalkey.ixvobex.IxvobexKeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.salto.SaltoKeyCreatorFactory
import com.squareup.okhttp.FormEncodingBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.AllatroSdkParams
import com.tornelia.icedroidplus.core.mobilekey.persistence.MobileKeyStatePersister
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.persistence.ReservationStore
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

/**
 * Joins the app to the mobile-key SDK: its credentials come from the property's remote settings.
 */
class IceAllatroGlue(private val context: Context) {
    /**
     * Built on first use with the glue's context.
     */
    val mobileKeyStatePersister: MobileKeyStatePersister by lazy { MobileKeyStatePersister(context) }

    /** The SDK parameters that the credentials provider serves, set by [initCredentialsProvider]. */
    var sdkParams: AllatroSdkParams? = null
        private set

    /**
     * Read without the lock on the fast path; with the synchronized re-check, only one sign-in
     * runs at a time, and the token is reused until initCredentialsProvider clears it.
     */
    @Volatile
    private var token: String? = null
    private var sdk: AllatroMobileSdkWithListeners? = null

    /**
     * Takes the OAuth client and KCS addresses of the current settings for the SDK's credentials.
     */
    fun initCredentialsProvider() {
        // Blocks until the settings give the parameters.
        sdkParams = GlobalSettings.getInstance().allatroSdkParams.blockingGet()
        // Clearing the token and the SDK makes the next use sign in and build again with the new
        // parameters.
        token = null
        sdk = null
    }

    /** The SDK's token: the guest is signed in once with the property's OAuth client (read on the SDK's io thread). */
    private val credentialsProvider = object : AllatroSdkCredentialsProvider {
        override val apiToken: String
            get() = token ?: synchronized(this) { token ?: signIn().also { token = it } }
    }

    private fun signIn(): String {
        // Fails if initCredentialsProvider has not run yet.
        val params = sdkParams ?: throw IllegalStateException("The mobile-key SDK has no parameters")
        val form = FormEncodingBuilder()
            .add("grant_type", "client_credentials")
            .add("client_id", params.oAuthClientId)
            .add("client_secret", params.oAuthClientSecret)
            .add("redirect_uri", params.oAuthRedirectUrl)
            .build()
        // The trailing slash is dropped so the path never has a doubled "/".
        val request = Request.Builder().url(params.kcsAccountBaseUrl.trimEnd('/') + "/oauth/token").post(form).build()
        // execute() is synchronous, so the calling thread waits for the reply.
        val response = OkHttpClient().newCall(request).execute()
        val body = response.body().string()
        // A non-2xx status throws with only its code; a success body must hold "access_token" or
        // JSONObject throws.
        if (!response.isSuccessful) throw IOException("Sign-in failed: ${response.code()}")
        return JSONObject(body).getString("access_token")
    }

    /** The SDK, built on first use with the key creators of the lock vendors the app supports. */
    fun withSdk(onReady: (AllatroMobileSdkWithListeners) -> Unit, onError: (AllatroSdkCreationError) -> Unit) {
        // A built SDK is handed over at once.
        sdk?.let { return onReady(it) }
        // Without parameters no build is tried.
        val params = sdkParams ?: return onError(AllatroSdkCreationError.INTERNAL_ERROR)
        // sdk is set only in the success callback, so after a failed build the next call tries
        // again.
        AllatroMobileSdkWithListeners.build(
            context.applicationContext,
            CustomEnvironment(params.kcsBaseUrl.trimEnd('/'), params.kcsAccountBaseUrl.trimEnd('/')),
            credentialsProvider,
            context.packageName,
            listOf(SaltoKeyCreatorFactory(), AssaAbloyKeyCreatorFactory(), IxvobexKeyCreatorFactory()),
            { sdk = it; onReady(it) },
            { onError(it) },
            false,
            "",
            SdkLogger
        )
    }

    /** Keeps the reservation in the app's store; the offline screen offers those that hold a key. */
    fun storeReservation(reservation: AllatroReservationWithDetails, hasKey: Boolean) {
        // The SDK keeps one key per reservation under its own id; the store records that there is one.
        ReservationStore(context).save(
            Reservation(reservation.id, reservation.room, reservation.hotel.hotelName, if (hasKey) reservation.id else null)
        )
    }

    /** The SDK's log lines go to the app's log. */
    private object SdkLogger : Logger {
        private const val TAG = "MobileKeySdk"
        override fun debug(message: String) = IceLogger.d(TAG, message)
        /**
         * Info lines go to the debug level.
         */
        override fun info(message: String) = IceLogger.d(TAG, message)
        override fun warning(message: String) = IceLogger.w(TAG, message)
        override fun error(message: String) = IceLogger.e(TAG, message)
        override fun error(message: String, throwable: Throwable?) = IceLogger.e(TAG, message, throwable)
        /**
         * The added context is dropped; the same logger serves every context.
         */
        override fun extendContext(addedLogContext: Map<String, String>): Logger = this
        /**
         * Nothing is uploaded; the returned future is already complete.
         */
        override fun forceLogUpload(): Future<Any> = CompletableFuture.completedFuture(Unit)
    }
}
