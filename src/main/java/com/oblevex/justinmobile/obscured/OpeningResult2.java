package com.oblevex.justinmobile.obscured;

/** The opening result as the SDK callbacks get it. */
public class OpeningResult2 extends OpeningResult {
    public OpeningResult2(OpeningResult result) {
        super(result.resultCode, result.result);
    }

    public int getResultCode() {
        return resultCode;
    }

    public byte[] getResult() {
        return result;
    }
}
