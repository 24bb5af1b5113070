package com.telmerex.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.example.TelmerexExample;
import com.telmerex.stubs.TelmerexBackend;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK as an app uses it (TelmerexMobileSdkImpl), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TelmerexSdkTest {
    static final String EMAIL = "guest@sample-hotel.example";
    TelmerexBackend backend;
    TelmerexExample app;

    @Before
    public void setUp() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Field f = TelmerexMobileSdkImpl.class.getDeclaredField("manager");
        f.setAccessible(true);
        f.set(null, null);
        backend = new TelmerexBackend();
        app = new TelmerexExample(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startRegisterSyncAndListTheDeployedFile() throws Exception {
        app.start(7, backend.url(), "sample-app", "sample-secret", false);
        TelmerexMobileSdkManager sdk = app.sdk();
        assertTrue(sdk.isStarted());
        assertFalse(sdk.isRegisteredToBackend());
        TelmerexMobileSdkStatus reg = app.register(EMAIL, backend.sentCode::get);
        assertTrue(reg.toString(), reg.isSuccess());
        assertTrue(sdk.isRegisteredToBackend());
        assertTrue(app.sync().isSuccess());
        assertEquals(2, sdk.getAllFilesWithState(TelmerexNeonFileState.AVAILABLE).size());
        assertTrue(app.requestFile(4242, "RoomKey").isSuccess());
        List<TelmerexNeonFile> deployed = sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED);
        assertEquals(app.files().toString(), 1, deployed.size());
        assertEquals("Room key", deployed.get(0).getProperties().get("displayName"));
        assertEquals(0, backend.devices.values().iterator().next().commandResults.get(0).getInt("code"));
    }
}
