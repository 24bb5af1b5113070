package com.allatro.restapi.v1.cert;

import android.os.RemoteException;

import com.squareup.okhttp.OkHttpClient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import retrofit.client.Client;
import retrofit.client.OkClient;

/**
 * Hands Retrofit a client over one OkHttpClient, and tells the TLS context that client uses.
 */
public abstract class OkClientWithSslProvider implements Client.Provider {

    public abstract OkHttpClient getHttpClient();

    /**
     * Must describe the TLS context that getHttpClient's client uses. get() never reads it.
     */
    public abstract SSLContext getSslContext() throws RemoteException, GeneralSecurityException;

    @Override
    public Client get() {
        // A new OkClient is made on each call, and every one of them wraps the same OkHttpClient.
        return new OkClient(getHttpClient());
    }

    /** Uses the given OkHttpClient as it is, with the platform's default TLS context. */
    public static class DefaultOkClientWithSslProvider extends OkClientWithSslProvider {
        private final OkHttpClient client;

        public DefaultOkClientWithSslProvider(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public OkHttpClient getHttpClient() {
            return client;
        }

        @Override
        public SSLContext getSslContext() throws GeneralSecurityException {
            // SSLContext.getDefault throws NoSuchAlgorithmException, a GeneralSecurityException,
            // if no default context is available.
            return SSLContext.getDefault();
        }
    }
}
