package com.telmerex.mobile.sdk.core.crypto;

import android.content.Context;
import com.telmerex.mobile.sdk.d.a.h.a.a;
import com.telmerex.mobile.sdk.d.a.h.a.b;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;

/** AES/CBC cipher of stored values (the settings store and the legacy wallet store), over the AES pair d.a.h.a.a. */
public class ValueCipher extends a {
    public ValueCipher(Context context) {
        super(context);
    }

    public void initialize() throws CipherException {
        try {
            a();
        } catch (b e) {
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "cipher init", e), e);
        }
    }

    public void setKey(byte[] key, byte[] iv) throws CipherException {
        try {
            a(iv, key);
        } catch (b e) {
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "cipher key", e), e);
        }
    }

    public byte[] encrypt(byte[] data) throws CipherException {
        try {
            return data == null ? null : b(data);
        } catch (b e) {
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "encrypt", e), e);
        }
    }

    /** null stays null. */
    public byte[] decrypt(byte[] data) throws CipherException {
        try {
            return data == null ? null : a(data);
        } catch (b e) {
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "decrypt", e), e);
        }
    }

    public byte[] generateRandom(int length) {
        return a(length);
    }
}
