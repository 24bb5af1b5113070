package com.oblevex.justinmobile.obscured;

import android.os.SystemClock;

import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * The key's side of the channel under the ISO-7816 layer. A request starting with GET_KEY is
 * answered with the opening mode and the key bytes, once the channel is started and while its
 * timeout (if set) has not run out.
 */
public class ChannelLayer {
    static final byte GET_KEY = 0x01;

    private final MobileKey mobileKey;
    /**
     * -1 means not started. start() sets it to the current boot-clock time and cleanUp() resets
     * it.
     */
    private long startedAt = -1;
    /**
     * Zero, the default, or any negative value means no timeout.
     */
    private int timeoutMs;

    public ChannelLayer(LayerSettings.Builder settings) {
        this.mobileKey = settings.mobileKey;
    }

    public byte[] process(byte[] request) {
        if (startedAt < 0) {
            throw new ProtocolException("Channel not started");
        }
        // elapsedRealtime never jumps with the wall clock. With a 5000 ms timeout and a start at
        // 100000, a request at 105001 fails.
        if (timeoutMs > 0 && SystemClock.elapsedRealtime() - startedAt > timeoutMs) {
            throw new ProtocolException("Channel timed out");
        }
        // Only the first byte is checked, and the rest of the request is ignored.
        if (request == null || request.length == 0 || request[0] != GET_KEY) {
            throw new ProtocolException("Unknown channel request");
        }
        byte[] key = mobileKey == null ? null : mobileKey.getKeyBytes();
        if (key == null) {
            throw new ProtocolException("No valid key");
        }
        // The answer is the opening-mode byte followed by the key, so a 16-byte key gives 17
        // bytes.
        byte[] answer = new byte[key.length + 1];
        // The cast keeps only the low 8 bits of the opening mode.
        answer[0] = (byte) mobileKey.getOpeningMode();
        System.arraycopy(key, 0, answer, 1, key.length);
        return answer;
    }

    public void cleanUp() {
        startedAt = -1;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void setTimeout(int millis) {
        timeoutMs = millis;
    }
}
