/*
 * Adapts the methods of AesCbcCipherPair to the store's failure type. Each wrapper calls the
 * inherited method and rethrows any AesCipherPairException as a DatabaseException built from it,
 * so callers of the store handle a single checked exception.
 */
package com.telmerex.mobile.sdk.aescipher;

import android.content.Context;
import com.telmerex.mobile.sdk.d.a.h.a.AesCbcCipherPair;
import com.telmerex.mobile.sdk.d.a.h.a.AesCipherPairException;
import com.telmerex.mobile.sdk.storage2.DatabaseException;

/** The AES pair AesCbcCipherPair with the failure type of the file-object store. */
public class AesCipher extends AesCbcCipherPair {
    public AesCipher(Context context) {
        super(context);
    }

    public void initCiphers() throws DatabaseException {
        try {
            createCiphers();
        } catch (AesCipherPairException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * The only wrapper that neither catches nor declares an exception.
     */
    public byte[] randomBytes(int length) {
        return nextRandomBytes(length);
    }

    /**
     * The iv comes before the key here, in the same order that initIvAndKey takes them.
     */
    public void setKeyAndIv(byte[] iv, byte[] key) throws DatabaseException {
        try {
            initIvAndKey(iv, key);
        } catch (AesCipherPairException e) {
            throw new DatabaseException(e);
        }
    }

    public byte[] encrypt(byte[] data) throws DatabaseException {
        try {
            return encryptMessage(data);
        } catch (AesCipherPairException e) {
            throw new DatabaseException(e);
        }
    }

    public byte[] decrypt(byte[] data) throws DatabaseException {
        try {
            return decryptMessage(data);
        } catch (AesCipherPairException e) {
            throw new DatabaseException(e);
        }
    }
}
