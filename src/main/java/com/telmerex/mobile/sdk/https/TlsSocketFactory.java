package com.telmerex.mobile.sdk.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Specific implementation of {@link SSLSocketFactory} for protocol version control and cipher suites selection.
 * 
 * <p>This implementation delegates some of its calls to a typical {@link SSLSocketFactory}. However, 
 * it intercepts calls to specify its desired protocols and cipher suites.</p>
 */
public class TlsSocketFactory
extends SSLSocketFactory
{
  /**
   * Every created socket comes from this context, so its trust managers decide which server
   * certificates are accepted.
   */
  private SSLContext sslContext;    // Security protocol to use to create SSLSocket instances

  private String[] protocols;       // Supported TLS versions
  private String[] cipherSuites;    // Supported TLS cipher suites

  /**
   * Constructs a new {@code TlsSocketFactory}, creating an internal 
   * {@link SSLContext} instance. 
   * @throws NoSuchAlgorithmException 
   * @throws KeyManagementException 
   */
  public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException
  {
    initContext(null, null, null);
  }

  /**
   * Constructor for a custom security backing for the {@link SSLContext}.
   * 
   * @param pKeyManagers
   *     The source of authentication materials.
   *     
   * @param pTrustManagers
   *     The source of trust materials.
   * 
   * @param pRandom
   *     The source of randomness for this {@link SSLContext}.
   * 
   * @throws NoSuchAlgorithmException
   * @throws KeyManagementException
   */
  public TlsSocketFactory( KeyManager[] pKeyManagers, TrustManager[] pTrustManagers, SecureRandom pRandom )
  throws NoSuchAlgorithmException, KeyManagementException
  {
    initContext(pKeyManagers, pTrustManagers, pRandom);
  }

  /**
   * Applies the properly configured protocols and cipher suites to the provided socket.
   * @param pSocket {@link Socket} instance to apply settings to.
   * @return The modified {@link Socket} instance.
   */
  private Socket applyTlsSettings( Socket pSocket )
  {
    if ( pSocket instanceof SSLSocket )
    {
      SSLSocket socket = ((SSLSocket) pSocket);
      // Enabled protocols and suites are fixed on every socket; sockets that are not SSLSocket are
      // returned untouched.
      socket.setEnabledProtocols(protocols);
      socket.setEnabledCipherSuites(cipherSuites);
    }

    return pSocket;
  }

  /**
   * Creates and initializes the internal {@link SSLContext} and selects protocols and cipher suites.
   * @param pKeyManagers
   *     The source of authentication materials.
   *     
   * @param pTrustManagers
   *     The source of trust materials.
   *     
   * @param pRandom
   *     The source of randomness for this {@link SSLContext}.
   * @throws NoSuchAlgorithmException
   * @throws KeyManagementException
   */
  private void initContext( KeyManager[] pKeyManagers, TrustManager[] pTrustManagers, SecureRandom pRandom )
  throws NoSuchAlgorithmException, KeyManagementException
  {
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(pKeyManagers, pTrustManagers, pRandom);

    protocols = defaultProtocols();
    cipherSuites = selectCipherSuites();
  }

  /**
   * Returns the default protocol versions.
   * @return Array of supported protocol names.
   */
  private String[] defaultProtocols()
  {
    // Only TLS 1.2 is enabled, so a server that offers nothing else cannot be reached.
    return new String[] { "TLSv1.2" };
  }

  /**
   * This method selects preference cipher suites and takes into account the versions supported 
   * by the internal {@link SSLContext}. If the supported list cannot be obtained, a fixed default
   * list of cipher suites is returned.
   *  
   * @return Array of supported cipher suites.
   */
  private String[] selectCipherSuites()
  {
    // Order is the preference order; it is kept in the result.
    String[] preferredSuites =
    {
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
      "TLS_RSA_WITH_AES_256_CBC_SHA",  "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",  "TLS_RSA_WITH_AES_128_CBC_SHA"
    };

    String[] supportedCipherSuites;

    try
    {
      // Sorted so that it can be searched below
      supportedCipherSuites = sslContext.getSocketFactory().getSupportedCipherSuites();
      // Arrays.binarySearch needs an ascending sorted array; without the sort, lookups could miss
      // supported suites.
      Arrays.sort(supportedCipherSuites);
    }
    catch ( Exception e )
    {
      // Fall back to a fixed list of suites
      return new String[]
      {
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",  "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",  "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA256",   "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA256",   "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
      };
    }

    List<String> selectedSuites = new ArrayList<String>();

    // Keep the preferred suites that are supported, in preference order
    for (int i = 0; i < preferredSuites.length; ++i)
    {
      final String test = preferredSuites[i];

      // A preferred suite is kept only when the context supports it; if none match, the result
      // holds just the signalling value.
      if ( Arrays.binarySearch(supportedCipherSuites, test) >= 0 )
      {
        selectedSuites.add(test);
      }
    }

    // The renegotiation signalling value is always added
    selectedSuites.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");
    // The result always has at least one entry, the signalling value.
    return selectedSuites.toArray(new String[0]);
  }

  // ---------------------------------------------------------------------------------------------
  //   Delegate
  // ---------------------------------------------------------------------------------------------

  @Override
  public Socket createSocket(String host, int port) throws IOException
  {
    // Each createSocket overload delegates to the context's factory, then narrows its protocols
    // and suites.
    return applyTlsSettings( sslContext.getSocketFactory().createSocket(host, port) );
  }

  @Override
  public Socket createSocket(String host, int port,InetAddress localHost, int localPort)
  throws IOException
  {
    return applyTlsSettings(
        sslContext.getSocketFactory().createSocket(host, port, localHost, localPort) );
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException
  {
    return applyTlsSettings( sslContext.getSocketFactory().createSocket(host, port) );
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress
                             , int localPort) throws IOException
  {
    return applyTlsSettings(
        sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort) );
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
  throws IOException
  {
    return applyTlsSettings(
        sslContext.getSocketFactory().createSocket(s, host, port, autoClose) );
  }

  @Override
  public String[] getDefaultCipherSuites()
  {
    // A copy is returned so callers cannot change the configured list.
    return cipherSuites.clone();
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return cipherSuites.clone();
  }
}
