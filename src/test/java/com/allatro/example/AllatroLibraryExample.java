/*
 * Drives three SDK parts in one Robolectric test against a local S3Server and a KcsStandIn server,
 * and prints what each returns. The parts are a forced log upload, a ticket creation through the
 * ticket API, and calls to the base API that include two error paths. Every REST client sends the
 * same bearer token and gets the backend URL through BackendProvider, a content provider
 * registered for the test. The order in run matters: callBackend stops the KcsStandIn server
 * partway, so it comes last. The finally block stops both servers even when a step throws.
 */
package com.allatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.allatro.android.logger.Logger;
import com.allatro.api.v1.Kcsbase;
import com.allatro.api.v1.UserResponse;
import com.allatro.api.v1.ticket.CreateTicketRequest;
import com.allatro.api.v1.ticket.FormFieldDefaultValues;
import com.allatro.api.v1.ticket.Kcsticket;
import com.allatro.api.v1.ticket.KcsticketApiJson;
import com.allatro.api.v1.ticket.KeyedValue;
import com.allatro.api.v1.ticket.TicketDetailsPart;
import com.allatro.api.v1.ticket.TicketDetailsResponse;
import com.allatro.api.v1.ticket.WorkOrder;
import com.allatro.mobilesdk.digitalkey.CustomEnvironment;
import com.allatro.mobilesdk.digitalkey.internal.di.AllatroSdkBuilderModule;
import com.allatro.restapi.v1.AllatroClient;
import com.allatro.restapi.v1.FlavorEndpoint;
import com.allatro.restapi.v1.StaticEndpoint;
import com.allatro.stubs.S3Server;
import com.allatro.stubs.WorkManagerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import retrofit.RetrofitError;
import standin.kcs.KcsStandIn;

/**
 * Runs the digital-key SDK's library parts that no app code calls (log upload, REST client, ticket JSON) against the
 * stand-ins: {@code mvn -q test -Dtest=AllatroLibraryExample}. It prints what each part did.
 */
@RunWith(RobolectricTestRunner.class)
public class AllatroLibraryExample {
    private static final String TOKEN = "sample-guest-token";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        S3Server s3 = new S3Server();
        // Every later URL is read back through kcs.baseUrl() rather than assumed.
        KcsStandIn kcs = KcsStandIn.start(0);
        try {
            WorkManagerHost.start(context);
            uploadLog(context, kcs, s3);
            createTicket(context, kcs);
            callBackend(context, kcs);
        } finally {
            kcs.stop();
            s3.stop();
        }
    }

    /** The SDK's logger writes a line; the forced upload sends the gzipped log to S3. */
    private static void uploadLog(Context context, KcsStandIn kcs, S3Server s3) throws Exception {
        // Both CustomEnvironment URLs point at the KcsStandIn server, and the token supplier
        // always returns TOKEN.
        AllatroSdkBuilderModule module = new AllatroSdkBuilderModule(context, () -> TOKEN,
                new CustomEnvironment(kcs.baseUrl(), kcs.baseUrl()), context.getPackageName(), false, null);
        // The logger is wired as the SDK module does it: persistence, archivarius, log writer,
        // logger. Unlike the upload test, no app install is recorded here.
        Logger logger = module.provideLogger(module.provideLogWriter(module.provideArchivarius(context,
                module.provideAppInstallPersistence(PreferenceManager.getDefaultSharedPreferences(context), module.provideGson()))));
        logger.info("Hello from the example");
        // get() blocks until the forced upload has finished, and idling the main looper runs any
        // follow-up before S3 is read.
        logger.forceLogUpload().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each stored object is gunzipped and printed under its key.
        for (Map.Entry<String, byte[]> object : s3.objects().entrySet()) {
            System.out.println("S3 object " + object.getKey() + ":\n  " + new String(new GZIPInputStream(
                    new ByteArrayInputStream(object.getValue())).readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }

    /** A flavor app's provider of the backend URL, which FlavorEndpoint reads (one row, column "url"). */
    public static class BackendProvider extends ContentProvider {
        /**
         * Static so that client() can set it before Robolectric creates the provider; query
         * answers with this value.
         */
        static String url;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // MatrixCursor requires a row as long as the column list, so a query must request
            // exactly one column, as FlavorEndpoint does with url.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{url});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * The write methods do nothing and report no rows or URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** The backend's URL comes from the flavor provider; the service path from the fallback endpoint. */
    private static AllatroClient client(Context context, KcsStandIn kcs, String path, String token) {
        // Set before registering, so the provider answers with the current server's URL.
        BackendProvider.url = kcs.baseUrl();
        // The authority matches the content URI given to FlavorEndpoint below.
        Robolectric.setupContentProvider(BackendProvider.class, "com.example.flavor");
        // Every request gets an Authorization header of the form Bearer:<token>, with a colon and
        // no space.
        AllatroClient.Builder builder = new AllatroClient.Builder(context)
                .endpoint(new FlavorEndpoint(context, Uri.parse("content://com.example.flavor/backend"), new String[]{"url"},
                        "url", new StaticEndpoint("https://127.0.0.1", path)))
                .requestInterceptor(request -> request.addHeader("Authorization", "Bearer:" + token))
                .doNotEnforceSingleton();
        // Only the ticket path gets KcsticketApiJson's Gson configuration; the other paths keep
        // the builder's default.
        return (path.equals("/ticket") ? builder.gson(KcsticketApiJson.gsonConfig()) : builder).build();
    }

    /** A call through AllatroClient, then the user messages of a server error and (server stopped) a network error. */
    private static void callBackend(Context context, KcsStandIn kcs) throws Exception {
        AllatroClient client = client(context, kcs, "/v1", TOKEN);
        // me() returns the user, whose names are read from data.attributes.
        UserResponse me = client.api(Kcsbase.class).me();
        System.out.println("endpoint " + client.getEndpoint().getUrl() + ", GET /me: " + me.getData().getAttributes().getFirstName() + " "
                + me.getData().getAttributes().getLastName());
        try {
            // An unknown reservation makes the call throw RetrofitError, which
            // resolveUserErrorMessage turns into user-facing text.
            client.api(Kcsbase.class).getUserReservation("res-999", "");
        } catch (RetrofitError e) {
            System.out.println("unknown reservation: " + client.resolveUserErrorMessage(e));
        }
        // With the server stopped, the next call fails at the network level instead of with a
        // server answer.
        kcs.stop();
        try {
            client.api(Kcsbase.class).me();
        } catch (RetrofitError e) {
            System.out.println("server stopped: " + client.resolveUserErrorMessage(e));
        }
    }

    /** A ticket with a keyed value and a note goes to the ticket service; its answer, with its work order, is parsed. */
    private static void createTicket(Context context, KcsStandIn kcs) {
        // The keyed value bath_towel with quantity 2 is sent as the towels part, and the notes
        // part carries plain text.
        KeyedValue towels = new KeyedValue();
        towels.setKey("bath_towel");
        towels.setQuantity(2);
        TicketDetailsResponse ticket = client(context, kcs, "/ticket", TOKEN).api(Kcsticket.class).createTicket("hotel-1",
                new CreateTicketRequest("extra_towels", "res-101", new TicketDetailsPart[]{
                        new TicketDetailsPart("towels", FormFieldDefaultValues.fromKeyValues(java.util.List.of(towels))),
                        new TicketDetailsPart("notes", FormFieldDefaultValues.fromString("before 6 pm"))}));
        System.out.println("ticket " + ticket.getId() + " (" + ticket.getType() + ") for " + ticket.getReservationId());
        // towels is printed through asTypeQuantity and every other part through asString, matching
        // how each part was created.
        for (TicketDetailsPart part : ticket.getDetails()) {
            System.out.println("  " + part.getKey() + " = "
                    + (part.getKey().equals("towels") ? part.getValue().asTypeQuantity() : part.getValue().asString()));
        }
        // The answer must hold a work order with at least one location, or the line below throws.
        WorkOrder order = ticket.getWorkOrder();
        System.out.println("work order #" + order.getNumber() + " " + order.getStatus() + " (" + order.getSummary()
                + ") in " + order.getLocations()[0].getName() + ", due " + order.getDueDate());
    }
}
