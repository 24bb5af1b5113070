/*
 * Wraps the AES/CBC pair AesCbcCipherPair for stored values, turning each AesCipherPairException
 * into a CipherException with a GENERAL_ERROR SdkError whose message names the failed step. Calls
 * must come in the order initialize, then setKey, then encrypt or decrypt; generateRandom also
 * needs initialize first, because that is where the random source is created.
 */
package com.telmerex.mobile.sdk.core.crypto;

import android.content.Context;
import com.telmerex.mobile.sdk.d.a.h.a.AesCbcCipherPair;
import com.telmerex.mobile.sdk.d.a.h.a.AesCipherPairException;
import com.telmerex.mobile.sdk.internal.ErrorCode;
import com.telmerex.mobile.sdk.internal.ErrorFactory;

/** AES/CBC cipher of stored values (the settings store and the legacy wallet store), over the AES pair AesCbcCipherPair. */
public class ValueCipher extends AesCbcCipherPair {
    public ValueCipher(Context context) {
        super(context);
    }

    public void initialize() throws CipherException {
        try {
            createCiphers();
        } catch (AesCipherPairException e) {
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "cipher init", e), e);
        }
    }

    public void setKey(byte[] key, byte[] iv) throws CipherException {
        try {
            // The base method takes the IV first, hence the swapped order; a key that is not 16,
            // 24 or 32 bytes, or an IV that is not 16 bytes, fails here.
            initIvAndKey(iv, key);
        } catch (AesCipherPairException e) {
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "cipher key", e), e);
        }
    }

    public byte[] encrypt(byte[] data) throws CipherException {
        try {
            // Null passes through as null, as in decrypt.
            return data == null ? null : encryptMessage(data);
        } catch (AesCipherPairException e) {
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "encrypt", e), e);
        }
    }

    /** null stays null. */
    public byte[] decrypt(byte[] data) throws CipherException {
        try {
            return data == null ? null : decryptMessage(data);
        } catch (AesCipherPairException e) {
            // A wrong key or damaged data usually fails the padding check and surfaces here as a
            // CipherException.
            throw new CipherException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "decrypt", e), e);
        }
    }

    public byte[] generateRandom(int length) {
        return nextRandomBytes(length);
    }
}
