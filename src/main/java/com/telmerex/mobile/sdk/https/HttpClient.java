package com.telmerex.mobile.sdk.https;

import com.telmerex.mobile.sdk.network.client.common.ClientException;
import com.telmerex.mobile.sdk.network.client.common.callback.ResponseCallback;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;

/**
 * An HTTP client implementation that uses an internal client instance to issue requests.
 */
public class HttpClient
{
  private String url;

  private boolean authEnabled = false;
  private String  authHeader;

  private boolean     customTrust;
  private Certificate[] certificates;

  private OkHttpClient client;

  /**
   * Constructs a new {@code HttpClient}.
   * 
   * @param url 
   *     The url of the endpoint to connect to.
   * 
   * @param clientID
   *     Client ID used for basic authentication; authentication is disabled if it is null or empty.
   *     
   * @param clientSecret
   *     Client secret used for basic authentication; authentication is disabled if it is null or empty.
   * 
   * @param customTrust
   *     Indicates whether a custom trust verification will be used or if the device's default trust 
   *     store will be used.
   *     
   * @param certificates
   *     Optional list of certificates that will be trusted to verify server certificates
   *     when custom trust is used.
   *      
   * @throws ClientException
   */
  public HttpClient(  String url, String clientID, String clientSecret
                    , boolean customTrust, Certificate[] certificates ) throws ClientException
  {
    this.url = url;

    this.customTrust = customTrust;
    if( certificates != null )
    {
     // The array is copied so that later changes to the caller's array do not alter the trusted
     // set.
     this.certificates = certificates.clone();
    }
    else
    {
      // An empty array rather than null lets the trust setup iterate without a null check.
      this.certificates = new Certificate[]{};
    }

    // Both values must be non-empty; if either is missing, no header is built and no auth
    // interceptor is added.
    if(    (clientID != null && ! "".equals(clientID))
        && (clientSecret != null && ! "".equals(clientSecret))
      )
    {
      this.authEnabled = true;
      authHeader = Credentials.basic(clientID, clientSecret);
    }

    OkHttpClient.Builder builder = new OkHttpClient.Builder();

    configureTls(builder);
    builder.connectTimeout(60, TimeUnit.SECONDS);
    builder.readTimeout(60, TimeUnit.SECONDS);
    builder.writeTimeout(60, TimeUnit.SECONDS);

    if( authEnabled )
    {
      addAuthInterceptor(builder);
    }

    client = builder.build();
  }

  private void configureTls(final OkHttpClient.Builder factory)
  throws ClientException
  {
    try
    {
      final TlsSocketFactory         tlsFactory;
      final TrustManagerFactory      factorytrust;

      if( customTrust )
      {
        // An empty in-memory keystore is filled only with the given certificates, so only those
        // anchor trust, not the device store.
        final KeyStore keystore = KeyStore.getInstance("BKS");
        keystore.load(null);

        if( certificates != null )
        {
          for( Certificate c: certificates)
          {
            try
            {
              // A certificate that is not X.509, or that cannot be stored, is skipped silently
              // rather than failing construction.
              X509Certificate cert = (X509Certificate) c;

              // The subject name serves as the alias, so two certificates with the same subject
              // leave only the last one in the store.
              String alias = cert.getSubjectDN().getName();
              keystore.setCertificateEntry( alias, cert);
            } catch (Exception e)
            {
            }
          }
        }

        factorytrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factorytrust.init(keystore);
        tlsFactory  = new TlsSocketFactory(null, factorytrust.getTrustManagers(), null);
      }
      else
      {
        tlsFactory = new TlsSocketFactory();
        factorytrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore initialises the factory with the platform's default trust anchors.
        factorytrust.init((KeyStore) null);
      }
      // The builder takes the trust manager separately from the socket factory, and only the first
      // manager returned is used.
      factory.sslSocketFactory(tlsFactory, (X509TrustManager) factorytrust.getTrustManagers()[0]);
    }
    catch( Exception ex )
    {
      // Every setup failure, checked or not, is reported as a ClientException.
      throw ErrorMapper.map( ex );
    }
  }

  /**
   * This method will add the authentication header information to the passed request and then
   * return the request instance.
   *
   * @param pRequest
   *     The request to add the auth header to
   *
   * @return new request instance, or the passed one if authentication is disabled
   */
  public Request addAuthHeader(Request pRequest)
  {
    Request tmp = pRequest;
    if( authEnabled )
    {
        // The request is rebuilt with the header added; the passed instance itself is not changed.
        tmp = pRequest.newBuilder().header("Authorization", authHeader).build();
    }
    return tmp;
  }

  /**
   * This method will return the url set within this client
   *
   * @return URL the client is configured to connect to.
   */
  public String getUrl()
  {
    return url;
  }

  /**
   * Adds an authentication handler that sets the authorization header with the values set by the ctor.
   *
   * @param pBuilder
   *     The builder instance to add the handler to
   */
  public void addAuthInterceptor(OkHttpClient.Builder pBuilder)
  {
    if( authEnabled )
    {
      // Called on an authentication challenge; it returns the request to retry, or null to give
      // up.
      pBuilder.authenticator(new Authenticator() {
        @Override
        public Request authenticate(Route route, Response response) throws IOException {
          String header = response.request().header("Authorization");
          // If this header was already sent and rejected, returning null stops the credentials
          // being retried in a loop.
          if (authHeader.equals(header)) {
            // These credentials were already sent; no new request is returned
            return null;
          }

          return response.request().newBuilder().header("Authorization", authHeader).build();
        }
      });
    }
  }

  /**
   * Sends a request and allows the result to be handled.
   *
   * @param pPath
   *     the path to the resource
   * @param pRequest
   *     the JSON content of the request
   * @param pCallback
   *     callback that receives the response
   */
  public void sendRequest( String pPath, JSONObject pRequest, ResponseCallback pCallback )
  {
    // The callback is wrapped in one that forwards the result unchanged.
    new JsonRequestTask( this, new ResponseCallback() {
      @Override
      public void onResponse(RequestResult<JSONObject> pResponse) {
        pCallback.onResponse(pResponse);
      }
    } ).execute(pPath, pRequest);
  }

  /**
   * Returns the internal http client instance
   *
   * @return the internal client instance
   */
  public OkHttpClient getClient()
  {
    return client;
  }

  public boolean isCustomTrust()
  {
    return customTrust;
  }
}
