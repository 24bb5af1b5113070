package com.telmerex.mobile.sdk.example;

import android.content.Context;

import com.telmerex.mobile.sdk.TelmerexMobileSdkImpl;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A short run of the SDK as an app uses it: get and start it, register the device with the confirmation code
 * the backend sends, request a credential file, synchronise so that it is deployed, and list the files.
 * The SDK answers asynchronously through its listeners; the run waits for each answer.
 */
public final class TelmerexExample {

    /** Where the confirmation code of a registration arrives (in an app: the user types it from the e-mail). */
    public interface Inbox {
        String codeFor(String email);
    }

    private final TelmerexMobileSdkManager sdk;
    /**
     * State changes and results of a registration land in the same queue. register() reads the
     * first entry as the pending step and the next as the result. Capacity 8; add() throws
     * IllegalStateException when the queue is full.
     */
    private final BlockingQueue<TelmerexMobileSdkStatus> registration = new ArrayBlockingQueue<>(8);
    private final BlockingQueue<TelmerexMobileSdkStatus> syncs = new ArrayBlockingQueue<>(8);

    public TelmerexExample(Context context) throws TelmerexMobileSdkException {
        sdk = TelmerexMobileSdkImpl.getInstance(context);
    }

    public TelmerexMobileSdkManager sdk() {
        return sdk;
    }

    /** Starts the SDK against the backend with the app's environment and credentials. */
    public void start(long environmentId, String endpoint, String keyId, String key, boolean pinning) throws TelmerexMobileSdkException {
        sdk.start(environmentId, endpoint, keyId, key);
        if (!pinning) {
            // A test backend has no production certificate.
            sdk.disableCertificatePinning();
        }
        sdk.registerForRegistrationEvents(new TelmerexMobileSdkRegistrationEventListener() {
            @Override
            public void onRegistrationStateChanged(TelmerexMobileSdkStatus status) {
                registration.add(status);
            }

            @Override
            public void onRegistrationResult(TelmerexMobileSdkStatus status) {
                registration.add(status);
            }
        });
        sdk.registerForSynchronizeEvents(new TelmerexMobileSdkSynchronizeEventListener() {
            @Override
            public void onSynchronizeFinished(TelmerexMobileSdkStatus status) {
                syncs.add(status);
            }
        });
    }

    /** Registers for BLE and NFC with an e-mail confirmation; returns the outcome of each step. */
    public TelmerexMobileSdkStatus register(String email, Inbox inbox) throws InterruptedException {
        sdk.initiateRegistration(email, Arrays.asList(RfInterface.BLE, RfInterface.NFC_HCE), LcConfirmationMethod.EMAIL);
        // A failed first step, such as a certificate refusal, is returned as it is, and no code is
        // asked for.
        TelmerexMobileSdkStatus pending = next(registration);
        if (!pending.isSuccess()) {
            return pending;
        }
        // The inbox is asked only after the backend has accepted the request, so a code has been
        // sent by then.
        sdk.register(inbox.codeFor(email));
        return next(registration);
    }

    /** Synchronises with the backend and waits for the outcome. */
    public TelmerexMobileSdkStatus sync() throws InterruptedException {
        sdk.synchronizeWithBackend();
        return next(syncs);
    }

    /** Asks for a file of the given definition, then synchronises so that the backend deploys it. */
    public TelmerexMobileSdkStatus requestFile(long projectId, String definition) throws TelmerexMobileSdkException, InterruptedException {
        // Requests every available file that matches both project id and definition name. If none
        // matches, the method only synchronises.
        for (TelmerexNeonFile f : sdk.getAllFilesWithState(TelmerexNeonFileState.AVAILABLE)) {
            if (f.getLcProjectId() == projectId && definition.equals(f.getFileDefinitionName())) {
                sdk.requestAddFile(f);
            }
        }
        return sync();
    }

    public List<TelmerexNeonFile> files() throws TelmerexMobileSdkException {
        return sdk.getAllFiles();
    }

    /**
     * Waits up to 20 s for the next status. On timeout it returns a failed status with code -1 and
     * message "no answer" instead of null.
     */
    private static TelmerexMobileSdkStatus next(BlockingQueue<TelmerexMobileSdkStatus> q) throws InterruptedException {
        TelmerexMobileSdkStatus s = q.poll(20, TimeUnit.SECONDS);
        return s != null ? s : new TelmerexMobileSdkStatus(null, false, -1, "no answer");
    }
}
