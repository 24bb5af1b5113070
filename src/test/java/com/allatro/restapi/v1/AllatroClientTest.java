package com.allatro.restapi.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.allatro.api.v1.Kcsbase;
import com.allatro.stubs.S3Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;
import standin.kcs.KcsStandIn;

/** AllatroClient against the SDK backend's stand-in, and the user message of each error kind. */
@RunWith(RobolectricTestRunner.class)
public class AllatroClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private KcsStandIn kcs;

    @Before
    public void setUp() throws Exception {
        kcs = KcsStandIn.start(0);
    }

    @After
    public void tearDown() {
        kcs.stop();
    }

    private AllatroClient client(String baseUrl, String token) {
        // Every call builds its own client through doNotEnforceSingleton. The token goes out in an
        // Authorization header of the form "Bearer:" + token.
        return new AllatroClient.Builder(context)
                .defaultBaseUrl(baseUrl, "/v1")
                .requestInterceptor(request -> request.addHeader("Authorization", "Bearer:" + token))
                .doNotEnforceSingleton()
                .build();
    }

    /**
     * If `me()` succeeds, fail() throws an AssertionError, which this catch does not handle; the
     * `return null` only satisfies the compiler.
     */
    private static String messageOf(AllatroClient client) {
        try {
            client.api(Kcsbase.class).me();
            fail("no error");
            return null;
        } catch (RetrofitError e) {
            return client.resolveUserErrorMessage(e);
        }
    }

    @Test
    public void callsTheApiAndResolvesEachErrorKind() throws Exception {
        AllatroClient client = client(kcs.baseUrl(), "sample-guest-token");
        assertEquals("Alex", client.api(Kcsbase.class).me().getData().getAttributes().getFirstName());

        assertEquals("Unknown or missing token", messageOf(client(kcs.baseUrl(), "expired-token")));

        // The second server's replies are not the API's JSON, which resolves to the default server
        // error message; the finally block stops it even when the assertion fails.
        S3Server notJson = new S3Server(0);
        try {
            assertEquals(context.getString(R.string.api_error_server_default),
                    messageOf(client("https://127.0.0.1:" + notJson.port(), "sample-guest-token")));
        } finally {
            notJson.stop();
        }

        kcs.stop();
        assertEquals(context.getString(R.string.api_error_connection), messageOf(client));
    }
}
