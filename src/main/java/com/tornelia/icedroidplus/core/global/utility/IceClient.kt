package com.tornelia.icedroidplus.core.global.utility

import android.content.Context
import android.net.TrafficStats
import android.os.Build
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse
import com.tornelia.icedroidplus.core.utility.XMLResponse
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Implements an Ice Client using OkHttp for web requests.
 */
open class IceClient @JvmOverloads constructor(
        private val mContext: Context,
        // Default client framework based on a combination of a token header interceptor, a logger and a cache
        private val mDefaultClient: OkHttpClient = OkHttpClient.Builder()
                .cache(Cache(mContext.cacheDir.resolve("http-cache"), 10L * 1024L * 1024L))
                .addInterceptor(TokenHeaderInterceptor(mContext))
                .addInterceptor(HttpLoggingInterceptor(IceHttpLogger()).apply {
                    level = HttpLoggingInterceptor.Level.BODY
                })
                .readTimeout(DEFAULT_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .connectTimeout(DEFAULT_CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build()
) {

    // Built from the default client, so it shares the cache, the interceptors (including the
    // logger) and the timeouts, and only the TLS setup and hostname verifier are replaced.
    private val mTrustAllClient: OkHttpClient = mDefaultClient
            .newBuilder()
            .trustAllHosts()
            .hostnameVerifier(DO_NOT_VERIFY)
            .build()

    /**
     * Turns the HTTP/HTTPS logger on or off in the OkHttp client.
     * @param enabled if true, turns on the logger. If false, turns off.
     */
    fun setLoggingEnabled(enabled: Boolean) {
        (mDefaultClient.interceptors + mTrustAllClient.interceptors)
                .filterIsInstance<HttpLoggingInterceptor>()
                .forEach {
                    if (enabled) {
                        it.level = HttpLoggingInterceptor.Level.BODY
                    } else {
                        it.level = HttpLoggingInterceptor.Level.NONE
                    }
                }
    }

    @JvmOverloads
    fun postXML(url: String, xml: String?, trustAllHosts: Boolean = false): ServiceResponse {
        return post(url, xml, XML, trustAllHosts)
    }

    @JvmOverloads
    open fun post(url: String, bodyString: String?, contentType: MediaType = JSON, trustAllHosts: Boolean = false) : ServiceResponse {
        // A null body is sent as an empty body of the given type. This overload always passes
        // false for stripping the charset and true for the client choice, whatever trustAllHosts
        // says.
        return post(url, (bodyString ?: "").toRequestBody(contentType), contentType, false, true)
    }

    /**
     * Performs a blocking HTTP POST.
     * @param url The URL to run the post on
     * @param body The data to post to the URL for processing
     */
    @JvmOverloads
    open fun post(url: String, body: RequestBody, contentType: MediaType = JSON, stripCharsetWorkaround: Boolean = false, trustAllHosts: Boolean = false): ServiceResponse {
        val response = ServiceResponse()

        try {
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .let {
                        // Optionally remove the character set parameter from the Content-Type header, i.e.
                        // application/json; charset=UTF-8 is sent as application/json.
                        if (stripCharsetWorkaround) {
                            // The type is rebuilt from type and subtype only, so every parameter
                            // is dropped, not just the charset.
                            it.header("Content-Type", "${contentType.type}/${contentType.subtype}")
                        } else {
                            it.header("Content-Type", "$contentType")
                        }
                    }
                    .build()

            pickClient(trustAllHosts).newCall(request).execute().use {
                it.run {
                    response.apply {
                        mResponseCode = code
                        mHeaderFields = headers.toMultimap()
                        it.body?.apply {
                            mResponse = when {
                                // Only successful bodies are cleaned; error bodies are kept raw so
                                // the later 500 check can report the server's own message.
                                isSuccessful -> cleanJsonObject(string(), contentType)
                                else -> string()
                            }
                            
                            // A successful HTTP response may still report a failed service call in its JSON body,
                            // so act like a server error in that case.
                            try {
                                // Runs after mResponse has been replaced by the cleaned 'd'
                                // content, so the Success flags are read from the unwrapped
                                // payload.
                                if (success() && !Utility.isStringNullOrEmpty(mResponse)) {
                                    val responseObject = JSONObject(mResponse!!)

                                    // A service function that returned false is reported through this property
                                    val success1 = responseObject.optBoolean("Success", true)
                                    // A missing flag counts as true, so only an explicit false
                                    // under either spelling turns the response into an error.
                                    val success2 = responseObject.optBoolean("success", true)
                                    if (!success1 || !success2) {
                                        setError(mResponse)
                                    }
                                }
                            } catch (pe: JSONException) {
                                // Is not JSON, this is fine
                            }
                            
                            // Force the body closed.
                            close()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A code of -1 marks "no HTTP response at all", which keeps it apart from any real
            // status code.
            IceLogger.e(TAG, "Failure", e)
            response.setError(e.message)
            response.mResponseCode = -1
        }

        // Make sure we set the error if the webservice returned an error message for us
        if (response.mResponseCode == 500) {
            // Runs after the try block, so it also covers bodies that were never parsed as JSON.
            response.setError(response.mResponse)
        }

        return response
    }

    @JvmOverloads
    open fun get(url: String, contentType: MediaType = JSON, trustAllHosts: Boolean = false): ServiceResponse {
        val response = ServiceResponse()

        try {
            val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

            pickClient(trustAllHosts).newCall(request).execute().use {
                it.run {
                    response.apply {
                        mResponseCode = code
                        mHeaderFields = headers.toMultimap()
                        body?.apply {
                            // Save the response body
                            mResponse = when {
                                // No Success flag check is made here, unlike in post.
                                isSuccessful -> cleanJsonObject(this.string(), contentType)
                                else -> this.string()
                            }
                            
                            // Force the body closed.
                            close()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            IceLogger.e(TAG, "Failure", e)
            // The response code is left unset here, unlike post and sendMultiPartPost, which set
            // it to -1.
            response.setError(e.message)
        }

        // Make sure we set the error if the webservice returned an error message for us
        if (response.mResponseCode == 500) {
            response.setError(response.mResponse)
        }

        return response
    }

    /**
     * Performs an XML request to a URL and saves the results.
     * @param url The URL to perform the request to.
     * @param xml The data to post to the URL.
     * @return The completed ServiceXMLResponse object.
     */
    fun makeCallXML(url: String, xml: String): ServiceXmlResponse {
        ServiceXmlResponse().run {
            // Create a base XML response object so values can be safely set and returned
            val objXml = XMLResponse()
            mXmlResponse = objXml

            var objResult = ServiceResponse()
            var isRetrieved = false
            var currentRetryCounter = 1

            // Retry as many times as we're supposed to and only stop if we successfully receive a message
            while (!isRetrieved && currentRetryCounter <= GlobalSettings.getInstance().maxWebServiceRetries) {
                try {
                    // This always picks the client built with trustAllHosts.
                    objResult = postXML(url, xml, true)
                } catch (e: Exception) {
                    IceLogger.e(TAG, "Failure", e)
                    // objResult still holds the previous attempt's object here, so the -1 and the
                    // error are written onto it.
                    objResult.mResponseCode = -1
                    objResult.setError(e.message)
                }

                // If we receive a status code greater than 0, we have received a response and we won't be trying to pull again
                if (objResult.mResponseCode > 0) {
                    isRetrieved = true
                }
                else {
                    currentRetryCounter++
                }
            }

            // Report the status to the new internal XML class
            mResponseCode = objResult.mResponseCode

            if (objResult.mResponseCode == 200) {
                // Only a 200 is parsed. mResponse is treated as non-null here, so a 200 without a
                // body throws. Parse failures are logged inside mySaxParser and leave objXml only
                // partly filled.
                mySaxParser(objResult.mResponse!!.byteInputStream(StandardCharsets.UTF_8), objXml)
            }
            else {
                setError(objResult.mError)
            }

            return this
        }
    }

    /**
     * Easy method to invoke a Multi Part Form Data based post to the web.
     * @param url The URL to post to.
     * @param body The multi-part body to send to the web.
     * @return The results of the post.
     */
    fun sendMultiPartPost(url: String, body: MultipartBody): ServiceResponse {
        val response = ServiceResponse()

        try {
            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

            // Multipart posts always use mTrustAllClient and skip body cleaning and the Success
            // flag check.
            mTrustAllClient.newCall(request).execute().use {
                it.run {
                    response.apply {
                        mResponseCode = code
                        mHeaderFields = headers.toMultimap()

                        it.body?.apply {
                            // Save the response body
                            mResponse = string()

                            // Force the body closed.
                            close()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            IceLogger.e(TAG, "Failure", e)
            response.setError(e.message)
            response.mResponseCode = -1
        }

        // Make sure we set the error if the webservice returned an error message for us
        if (response.mResponseCode == 500) {
            response.setError(response.mResponse)
        }

        return response
    }

    private fun pickClient(trustAllHosts: Boolean): OkHttpClient {
        return when (trustAllHosts) {
            true -> mTrustAllClient
            false -> mDefaultClient
        }
    }

    // Any failure while setting up TLS becomes an IllegalStateException. Because this runs when
    // mTrustAllClient is built, it surfaces from the IceClient constructor.
    private fun OkHttpClient.Builder.trustAllHosts(): OkHttpClient.Builder {
        try {
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf<TrustManager>(TRUST_ALL_CERTS), null)
            val socketFactory = context.socketFactory
            return this.sslSocketFactory(socketFactory, TRUST_ALL_CERTS)
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    companion object {
        const val TAG = "IceClient"

        const val DEFAULT_CONNECTION_TIMEOUT_MS = 10000L
        const val DEFAULT_READ_TIMEOUT_MS = 60000L
        const val DEFAULT_WRITE_TIMEOUT_MS = 60000L

        val JSON = "application/json; charset=UTF-8".toMediaType()
        val XML = "text/xml; charset=UTF-8".toMediaType()
        const val JSON_TYPE = "json"
        const val XML_TYPE = "xml"
        const val ICE_TOKEN_KEY = "x-ice-appid"
        const val ICE_OS_VERSION_KEY = "x-ice-osversion"

        /**
         * It delegates to the platform default verifier for every hostname.
         */
        internal val DO_NOT_VERIFY = HostnameVerifier { hostname, session ->
            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
        /**
         * The platform's default X509 trust manager, initialised with the system key store.
         */
        internal val TRUST_ALL_CERTS: X509TrustManager = platformTrustManager()

        private fun platformTrustManager(): X509TrustManager {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            // first() throws if the platform offers no X509TrustManager.
            return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

        /**
         * Defines how the XML parser can be ran against an inputstream to return processed data.
         * @param dis The InputStream to use to pull XML data.
         * @param obj The handler object that defines how to process the data in the XML.
         */
        private fun mySaxParser(dis: InputStream, obj: DefaultHandler) {
            try {
                val spf = SAXParserFactory.newInstance()
                // Refuse external entities in service responses where the parser supports it
                try {
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                } catch (e: Exception) {
                    // Feature not supported by this parser
                }
                val sp = spf.newSAXParser()
                // Parsing fills obj through its callbacks; nothing is returned.
                sp.parse(dis, obj)
            } catch (e: ParserConfigurationException) {
                IceLogger.e(TAG, "Failure", e)
            } catch (e: SAXException) {
                IceLogger.e(TAG, "Failure", e)
            } catch (e: IOException) {
                IceLogger.e(TAG, "Failure", e)
            }
        }

        /**
         * Takes the IIS returned 'd' field and tries to strip out the raw data.  This is based off a standard
         * response coming from the ICE IIS based web service.
         * @param response The IIS content to remove the extra 'd' wrapper from.
         * @return The cleaned response if it had a 'd' contained within. If not, returns the response with HTML removed.
         */
        private fun cleanJsonObject(response: String?, contentType: MediaType) : String? {
            // Only clean up if our expected content type is JSON and we actually have response data
            var parsedResponse = response
            // Only a subtype of exactly "json" triggers cleaning, so the XML type and other types
            // pass through unchanged.
            if (contentType.subtype == JSON_TYPE && response != null && response.isNotEmpty()) {
                try {
                    val jsonObject = JSONObject(response)

                    if (jsonObject.has("d")) {
                        // getString also accepts a non-string 'd' and returns its text form, for
                        // example a nested object as JSON text.
                        val dResponse = jsonObject.getString("d")

                        // Return the found response or null if it was blank
                        return if (Utility.isStringNullOrEmpty(dResponse)) null else dResponse
                    }
                } catch (e: JSONException) {
                    // Non-JSON bodies are logged and then fall through to HTML stripping.
                    IceLogger.e(TAG, "Failure", e)
                }

                // Without a 'd' wrapper, pre-process the response and remove any added HTML.
                parsedResponse = IceHtmlRenderer.fromHtml(response).toString()
            }

            return parsedResponse
        }
    }

    /**
     * Defined to attach our ICS token for use with ICS based web services
     */
    class TokenHeaderInterceptor(private val mContext: Context) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // On Android 8.0 and up, tag the traffic of this thread with a non-negative tag based on its id
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The thread id is a Long, and toInt keeps only its low 32 bits, which can come
                // out negative; the sign is then flipped.
                val threadId = Thread.currentThread().id.toInt()
                TrafficStats.setThreadStatsTag(if (threadId < 0) threadId * -1 else threadId)
            }

            // Get the currently requested URL and setup the base builder for the end request
            val currentRequest = chain.request()
            // header() replaces any Connection value the caller set.
            val newRequestBuilder = currentRequest.newBuilder()
                    .header("Connection", "Keep-Alive")

            // If the host is an ICE owned domain, we need to add the additional X-Ice- headers
            val host = currentRequest.url.host
            // Only hosts with this suffix get the token and OS version headers; other hosts never
            // receive the token.
            if (host.endsWith(".apphost.example")) {
                // X-Ice-token will differ per project since it is stored in the strings_[project].xml
                val token = mContext.resources.getString(R.string.ics_token)
                newRequestBuilder.header(ICE_TOKEN_KEY, token).header(ICE_OS_VERSION_KEY, Build.VERSION.RELEASE)
            }

            // If the request is towards the BSP feeds server, we need to provide additional headers
            val bspFeedsPrefix = GlobalSettings.getInstance().feedsUrl
            if (!bspFeedsPrefix.isNullOrEmpty()) {
                // This is an exact URL match against the feeds prefix plus this path, so a query
                // string or another path does not get the header. toHttpUrl throws if the prefix
                // does not form a valid URL, and the call then fails.
                if (currentRequest.url == (bspFeedsPrefix + "radio/radio.json").toHttpUrl()) {
                    newRequestBuilder.header("X-Authorization", "bsp")
                }
            }

            // Continue on with the current request
            return chain.proceed(newRequestBuilder.build())
        }

    }

    /**
     * Simple interceptor to add the MAX-AGE cache control to data.
     */
    class CacheControlInterceptor(private val maxAge: Int, private val timeUnit: TimeUnit) : Interceptor {
        /**
         * This rewrites the response, not the request, so the max-age overrides whatever the
         * server sent in Cache-Control.
         */
        override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
                chain.request()
        ).run {
            val cacheControl = CacheControl.Builder().maxAge(maxAge, timeUnit).build()
            newBuilder().header(CACHE_CONTROL_HEADER, cacheControl.toString()).build()
        }

        companion object {
            private const val CACHE_CONTROL_HEADER = "Cache-Control"
        }
    }

    /**
     * Custom implementation of the HTTP logging interceptor
     */
    class IceHttpLogger : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            // Every HTTP log line goes through IceLogger at debug level; at BODY level this
            // includes headers, such as the token, and full bodies.
            IceLogger.d(TAG, message)
        }
    }
}
