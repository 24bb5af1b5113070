package com.telmerex.mobile.sdk.services.nfc.hce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.telmerex.mobile.sdk.nfc.connectivity.HceService;
import com.telmerex.mobile.sdk.nfc.connectivity.HceServiceCallback;

/** The bound service between the card-emulation handler and the SDK: hands command APDUs to the registered callback and its responses back to the handler. */
public class NfcHceExchange extends Service {
    /**
     * Static so that the card-emulation handler, a separate service object, reaches what was
     * registered through the binder.
     */
    private static HceServiceCallback callback;
    private static NfcHceHandler handler;

    private final HceService.HceServiceStub binder = new HceService.HceServiceStub() {
        @Override
        public void registerCallback(HceServiceCallback cb) {
            // The last registration wins and replaces any earlier callback.
            callback = cb;
        }

        @Override
        public void sendResponse(byte[] data) {
            // Read once into a local so a concurrent setHandler cannot change it between the check
            // and the call.
            NfcHceHandler h = handler;
            if (h != null) {
                // Responses sent before any SELECT has set a handler are dropped.
                h.sendResponseApdu(data);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    static HceServiceCallback callback() {
        return callback;
    }

    static void setHandler(NfcHceHandler h) {
        handler = h;
    }
}
