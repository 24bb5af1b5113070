package com.oblevex.justinmobile.obscured;

/** What the lock answered to an accepted key: its result code and the whole answer. */
public class OpeningResult {
    final int resultCode;
    /**
     * Starts with the status byte: frame {02, 05, AA} gives code 5 and result {05, AA}.
     */
    final byte[] result;

    public OpeningResult(int resultCode, byte[] result) {
        this.resultCode = resultCode;
        this.result = result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getResult() {
        return result;
    }
}
