package com.telmerex.mobile.sdk.aescipher;

import android.content.Context;
import com.telmerex.mobile.sdk.d.a.h.a.a;
import com.telmerex.mobile.sdk.d.a.h.a.b;
import com.telmerex.mobile.sdk.storage2.DatabaseException;

/** The AES pair d.a.h.a.a with the failure type of the file-object store. */
public class AesCipher extends a {
    public AesCipher(Context context) {
        super(context);
    }

    public void initCiphers() throws DatabaseException {
        try {
            a();
        } catch (b e) {
            throw new DatabaseException(e);
        }
    }

    public byte[] randomBytes(int length) {
        return a(length);
    }

    public void setKeyAndIv(byte[] iv, byte[] key) throws DatabaseException {
        try {
            a(iv, key);
        } catch (b e) {
            throw new DatabaseException(e);
        }
    }

    public byte[] encrypt(byte[] data) throws DatabaseException {
        try {
            return b(data);
        } catch (b e) {
            throw new DatabaseException(e);
        }
    }

    public byte[] decrypt(byte[] data) throws DatabaseException {
        try {
            return a(data);
        } catch (b e) {
            throw new DatabaseException(e);
        }
    }
}
