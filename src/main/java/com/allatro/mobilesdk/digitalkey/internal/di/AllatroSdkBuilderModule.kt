/*
 * Builds the singleton Dagger graph that the SDK builder stands on: application context, log
 * archiving and loggers, REST clients for three service paths, Gson, preference-backed persisters,
 * an HTTP client and the Rx SDK builder. The constructor values are captured once and read by the
 * provider methods, often directly rather than through injection. Providing Archivarius first
 * installs process-wide analytics and strategy objects and only then builds the instance. The
 * three REST clients share one builder recipe that attaches the caller's token to every request.
 * The Gson from provideGson carries the polymorphic PersistedState adapter that the preference
 * converter and persisters write with.
 */
package com.allatro.mobilesdk.digitalkey.internal.di

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import android.preference.PreferenceManager
import android.util.Base64

import androidx.work.Worker

import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.allatro.android.archivarius.Archivarius
import com.allatro.android.archivarius.ArchivariusAnalytics
import com.allatro.android.archivarius.ArchivariusStrategy
import com.allatro.android.archivarius.uploaders.LogUploadWorker
import com.allatro.android.archivarius.uploaders.LogUploader
import com.allatro.android.archivarius.uploaders.S3LogUploader
import com.allatro.android.logger.ArchivariusLogWriter
import com.allatro.android.logger.BaseLogger
import com.allatro.android.logger.LogWriter
import com.allatro.android.logger.Logger
import com.allatro.api.v1.Kcsbase
import com.allatro.api.v1.dks.DigitalKeyService
import com.allatro.api.v1.json.JsonApiGsonConverter
import com.allatro.api.v1.ticket.Kcsticket
import com.allatro.api.v1.ticket.KcsticketApiJson
import com.allatro.logging.internal.BaseLoggerWrapper
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.CustomEnvironment
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.allatro.mobilesdk.digitalkey.ProdEnvironment
import com.allatro.mobilesdk.digitalkey.StagingEnvironment
import com.allatro.mobilesdk.digitalkey.internal.RuntimeTypeAdapterFactory
import com.allatro.mobilesdk.digitalkey.internal.SdkBuilderImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.DksClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloader
import com.allatro.mobilesdk.digitalkey.internal.api.clients.FolioDownloaderImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsTicketClientImpl
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.ParcelableJsonDeserializer
import com.allatro.mobilesdk.digitalkey.internal.di.annotation.DigitalKey
import com.allatro.mobilesdk.digitalkey.internal.di.annotation.KcsBase
import com.allatro.mobilesdk.digitalkey.internal.di.annotation.KcsTicket
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.AppInstallPersisterImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.GsonPreferenceConverter
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersisterImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import com.allatro.restapi.v1.AllatroClient
import com.allatro.restapi.v1.AllatroGsonConfig
import com.squareup.okhttp.OkHttpClient

import dagger.Module
import dagger.Provides

import java.io.File
import java.lang.reflect.Type
import java.nio.charset.Charset

import javax.inject.Singleton

import org.threeten.bp.LocalDate

import retrofit.RequestInterceptor

/**
 * debugModeIsEnabled controls logcat output, the log strategy's debug mode and REST client
 * debugging together. A non-null userLogger is wrapped around the SDK's own log writer rather than
 * replacing it.
 */
@Module(subcomponents = [AllatroSdkComponent::class])
class AllatroSdkBuilderModule(
    private val context: Context,
    private val tokenProvider: AllatroSdkCredentialsProvider,
    private val environment: ApiEnvironment,
    private val applicationId: String,
    private val debugModeIsEnabled: Boolean = false,
    private val userLogger: Logger?,
) {
    /**
     * Each path is appended to environment.baseApi in provideBaseAllatroClientBuilder, giving one
     * client per service.
     */
    companion object {
        private const val KCS_BASE_PATH = "/v1"
        private const val KCS_TICKET_PATH = "/ticket"
        private const val DIGITAL_KEY_SERVICE_PATH = "/dks/api/v1"

        /**
         * Kept Base64-encoded and turned into text only through decode when initArchivarius picks
         * the bucket. This pair is used only for ProdEnvironment.
         */
        private const val AWS_PROD_ID = "QUtJQUpCVkRYSFFMTE1RWEk0UEE="
        private const val AWS_PROD_S = "YXRPcStCMHVYaHdXV2JMRUg3UGJnVFRXc3pRckdsVDAwSmsxYzVOeA=="

        /**
         * This pair serves both StagingEnvironment and CustomEnvironment.
         */
        private const val AWS_STG_ID = "QUtJQUo2VUg1SVA3SUFNNDZDUkE="
        private const val AWS_STG_S = "K1pTa0ZlZER1Y1hvYm1WSStid0dQVHRySmNqUXBuVU9uR0hNOGpCUQ=="
    }

    /**
     * Hands out the application context instead of the context the module was given, so singletons
     * that keep it are not tied to a shorter-lived one. Provider parameters named context receive
     * this value, while initArchivarius reads the constructor field.
     */
    @Provides
    @Singleton
    fun provideApplicationContext(): Context = context.applicationContext

    @Provides
    @Singleton
    fun provideArchivarius(
        context: Context,
        appInstallPersister: AppInstallPersister
    ): Archivarius {
        // The global analytics and strategy objects are installed before the builder runs, so they
        // are already in place when the instance is created.
        initArchivarius(appInstallPersister)
        return Archivarius.Builder(context).build()
    }

    /**
     * Base64.DEFAULT decoding followed by UTF-8 text conversion. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which would abort the Archivarius provision.
     */
    private fun decode(str: String): String {
        return Base64.decode(str, Base64.DEFAULT).toString(Charset.forName("UTF-8"))
    }

    private fun initArchivarius(
        appInstallPersister: AppInstallPersister
    ) {
        // The when is an expression with no else branch, so it compiles only while these three
        // cases cover every ApiEnvironment subtype. A new subtype breaks the build here until it
        // is given a bucket.
        val logBucketMeta = when (environment) {
            is ProdEnvironment -> {
                S3LogUploader.LogBucketMeta(
                    "allatro-incoming-logs-v2-production", decode(AWS_PROD_ID), decode(AWS_PROD_S)
                )
            }
            is StagingEnvironment -> {
                S3LogUploader.LogBucketMeta(
                    "allatro-incoming-logs-v2-staging", decode(AWS_STG_ID), decode(AWS_STG_S)
                )
            }
            is CustomEnvironment -> {
                S3LogUploader.LogBucketMeta(
                    "allatro-incoming-logs-v2-staging", decode(AWS_STG_ID), decode(AWS_STG_S)
                )
            }
        }

        ArchivariusAnalytics.init(
            object : ArchivariusAnalytics.ArchivariusAnalyticsImpl {
                override fun reportToCrashlytics(message: String, throwable: Throwable) {
                }
            }
        )

        // The strategy object captures logBucketMeta, the constructor context, the debug flag and
        // the persister. Its methods compute their answers each time they are called, instead of
        // reading values fixed at install time.
        ArchivariusStrategy.init(
            object : ArchivariusStrategy.ArchivariusStrategyImpl() {

                // Log files live under the app's internal files directory.
                override fun getParentLogDir(): File = context.filesDir

                override fun getLogUploadWorker(): Class<out Worker> = LogUploadWorker::class.java

                override fun logMessagesToLogcat(): Boolean = debugModeIsEnabled

                // Each call creates a new uploader over the same bucket metadata chosen above.
                override fun getLogUploader(): LogUploader = S3LogUploader(logBucketMeta)

                override fun getLogName(): String = "main"

                override fun getRotateFilePostfix(): String = ""

                override fun getPathInBucket(logType: String): String {
                    // Read on every call, so an install saved after initialisation appears in
                    // later paths. If nothing is stored, or the stored value is not an
                    // AllatroAppInstall, the path is "guestapp/android/is_not_set"; an id of "abc"
                    // gives "guestapp/android/abc". logType does not affect the result.
                    val appInstallId =
                        (appInstallPersister.getAppInstall() as? AllatroAppInstall)?.appInstallId
                            ?: "is_not_set"
                    return "guestapp/android/${appInstallId}"
                }

                override fun isInDebugMode(): Boolean = debugModeIsEnabled

                override fun getAuthority(): String = "com.allatro.logging.mobilesdk"
            }
        )
    }

    @Provides
    @Singleton
    fun provideLogWriter(archivarius: Archivarius): LogWriter {
        // Because this writer wraps Archivarius, injecting a LogWriter or Logger is what triggers
        // initArchivarius.
        return ArchivariusLogWriter(archivarius)
    }

    @Provides
    @Singleton
    fun provideLogger(logWriter: LogWriter): Logger {
        // Both branches tag output with applicationId and send it to the same archive writer. The
        // wrapper branch additionally involves the caller's logger.
        return userLogger?.let { BaseLoggerWrapper(it, applicationId, logWriter) }
            ?: BaseLogger(applicationId, logWriter)
    }

    @Provides
    @Singleton
    fun provideTokenProvider(): AllatroSdkCredentialsProvider = tokenProvider

    /**
     * The JSON-API converter is built from this client's own Gson, so the Parcelable deserializer
     * registered in the shared builder applies to responses.
     */
    @Provides
    @Singleton
    fun provideBaseClient(
        credentialsProvider: AllatroSdkCredentialsProvider,
        @KcsBase allatroClient: AllatroClient,
        logger: Logger
    ): KcsBaseClient {
        val builder = allatroClient.createRestAdapter()
        return KcsBaseClientImpl(
            kcsbase = builder.setConverter(JsonApiGsonConverter(allatroClient.gson)).build()
                .create(Kcsbase::class.java),
            credentialsProvider = credentialsProvider,
            logger = logger
        )
    }

    @Provides
    @Singleton
    fun provideDigitalKeyClient(
        credentialsProvider: AllatroSdkCredentialsProvider,
        @DigitalKey allatroClient: AllatroClient,
        logger: Logger
    ): DksClient {
        // Same pattern as provideBaseClient, but against the DigitalKey-qualified client and the
        // digital key service path.
        val builder = allatroClient.createRestAdapter()
        val restAdapter =
            builder.setConverter(JsonApiGsonConverter(allatroClient.gson)).build()
        return DksClientImpl(
            digitalKeyService = restAdapter.create(DigitalKeyService::class.java),
            credentialsProvider = credentialsProvider,
            logger = logger
        )
    }

    @Provides
    @Singleton
    fun provideKcsTicketClient(
        @KcsBase allatroBaseClient: AllatroClient,
        @KcsTicket allatroTicketClient: AllatroClient,
        credentialsProvider: AllatroSdkCredentialsProvider,
        logger: Logger
    ): KcsTicketClient {
        // This is a second adapter and Kcsbase proxy over the KcsBase client, separate from the
        // one inside provideBaseClient, configured the same way.
        val builder = allatroBaseClient.createRestAdapter()
        val baseApi =
            builder.setConverter(JsonApiGsonConverter(allatroBaseClient.gson)).build()
                .create(Kcsbase::class.java)
        // No JSON-API converter is set here, so the ticket API keeps whatever converter
        // createRestAdapter gives it, built with the ticket client's Gson settings.
        val ticketApi = allatroTicketClient.createRestAdapter().build()
            .create(Kcsticket::class.java)

        return KcsTicketClientImpl(
            kcsBaseApi = baseApi,
            kcsTicketApi = ticketApi,
            credentialsProvider = credentialsProvider,
            logger = logger
        )
    }

    @Provides
    @Singleton
    fun provideEnvironment(): ApiEnvironment = environment

    /**
     * The qualifier annotations are what keep the three AllatroClient bindings apart. Dropping one
     * would leave Dagger with duplicate bindings for the same type.
     */
    @Provides
    @KcsBase
    @Singleton
    fun provideKcsBaseAllatroClient(context: Context): AllatroClient {
        return provideBaseAllatroClientBuilder(
            context = context,
            baseApiPath = KCS_BASE_PATH
        ).build()
    }

    @Provides
    @DigitalKey
    @Singleton
    fun provideDigitalKeyAllatroClient(context: Context): AllatroClient {
        return provideBaseAllatroClientBuilder(
            context = context,
            baseApiPath = DIGITAL_KEY_SERVICE_PATH
        ).build()
    }

    @Provides
    @KcsTicket
    @Singleton
    fun provideKcsTicketAllatroClient(context: Context): AllatroClient {
        // Only the ticket client adds Gson configuration beyond the base Parcelable adapter.
        return provideBaseAllatroClientBuilder(
            context = context,
            baseApiPath = KCS_TICKET_PATH
        ).gson(KcsticketApiJson.gsonConfig())
            .gson(AllatroGsonConfig { builder ->
                builder
            })
            .build()
    }

    /**
     * Shared by every AllatroClient; each caller adds only its own path and any extra Gson
     * configuration.
     */
    private fun provideBaseAllatroClientBuilder(
        context: Context,
        baseApiPath: String
    ): AllatroClient.Builder {
        // The resulting URL is environment.baseApi joined with baseApiPath, for example the ticket
        // client gets baseApi plus "/ticket".
        return AllatroClient.Builder(context)
            .debug(debugModeIsEnabled)
            .defaultBaseUrl(environment.baseApi, baseApiPath)
            .gson(AllatroGsonConfig { builder ->
                builder.registerTypeAdapter(Parcelable::class.java, ParcelableJsonDeserializer())
            })
            .requestInterceptor(object : RequestInterceptor {
                override fun intercept(request: RequestInterceptor.RequestFacade) {
                    // The token is read from the credentials provider on every request, not when
                    // the client is built, so a changed apiToken is sent from the next request on.
                    request.addHeader("Authorization", "Bearer:${tokenProvider.apiToken}")
                }
            })
            .doNotEnforceSingleton()
    }

    /**
     * A single default preferences store backs both the app-install persister and the Rx wrapper,
     * so both see the same data.
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    @Provides
    @Singleton
    fun provideRxSharedPreferences(sharedPreferences: SharedPreferences): RxSharedPreferences =
        RxSharedPreferences.create(sharedPreferences)

    /**
     * Uses the Gson from provideGson, so persisted state is written and read through the "state"
     * discriminator registered there.
     */
    @Provides
    @Singleton
    fun providePersistedStateConverter(gson: Gson): GsonPreferenceConverter<PersistedState> =
        GsonPreferenceConverter(gson, PersistedState::class.java)

    @Provides
    @Singleton
    fun provideGson(): Gson {
        // LocalDate values are parsed from JSON strings in ISO yyyy-MM-dd form. A non-string
        // element or malformed text throws instead of yielding null.
        return GsonBuilder()
            .registerTypeAdapter(LocalDate::class.java, object : JsonDeserializer<LocalDate> {
                override fun deserialize(
                    json: JsonElement,
                    type: Type,
                    context: JsonDeserializationContext
                ): LocalDate =
                    LocalDate.parse(json.asString)
            })
            .registerTypeAdapterFactory(
                RuntimeTypeAdapterFactory.of(PersistedState::class.java, "state")
                    .registerSubtype(PersistedState.NotStarted::class.java, "NotStarted")
                    .registerSubtype(PersistedState.Started::class.java, "Started")
                    .registerSubtype(PersistedState.Completed::class.java, "Completed")
                    .registerSubtype(PersistedState.Error::class.java, "Error")
            )
            .create()
    }

    /**
     * A default OkHttp 2 client, used only by the folio downloader in this module.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient =
        OkHttpClient()

    @Provides
    @Singleton
    fun provideAppInstallPersistence(prefs: SharedPreferences, gson: Gson): AppInstallPersister {
        // Shares the default preferences and the polymorphic Gson, so an app install saved here is
        // what the log strategy later reads for its bucket path.
        return AppInstallPersisterImpl(prefs, gson)
    }

    @Provides
    @Singleton
    fun provideRxSdkBuilder(
        sdkComponentBuilder: AllatroSdkComponent.Builder,
        kcsBaseClient: KcsBaseClient,
        appInstallPersister: AppInstallPersister,
        logger: Logger
    ): AllatroMobileSdkWithRx.Companion.SdkBuilder =
        SdkBuilderImpl(sdkComponentBuilder, appInstallPersister, kcsBaseClient, logger)

    /**
     * Folio downloads use the plain OkHttp client with the shared Gson, not any of the REST
     * adapters.
     */
    @Provides
    @Singleton
    fun provideFolioDownloader(
        gson: Gson,
        okHttpClient: OkHttpClient,
        logger: Logger
    ): FolioDownloader = FolioDownloaderImpl(gson, okHttpClient, logger)

    /**
     * Check-in and check-out state is stored through RxSharedPreferences, converted by the
     * Gson-backed PersistedState converter.
     */
    @Provides
    @Singleton
    fun provideMobileCheckInCheckOutPersister(
        rxSharedPreferences: RxSharedPreferences,
        converter: GsonPreferenceConverter<PersistedState>
    ): MobileCheckInCheckOutStatePersister =
        MobileCheckInCheckOutStatePersisterImpl(rxSharedPreferences, converter)
}
