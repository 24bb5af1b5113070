package com.telmerex.mobile.sdk.d.a.h.a;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds a pair of AES/CBC/PKCS5Padding ciphers sharing one key and IV: one for encryption and one
 * for decryption. Call createCiphers() before any other method, and initIvAndKey before
 * encrypting or decrypting.
 */
public class AesCbcCipherPair {

    private SecureRandom random;
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    private byte[] key;
    private byte[] iv;

    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;


    public AesCbcCipherPair(Context context) {

    }

    /*******************************************************************************************************************
     **** PUBLIC
     ******************************************************************************************************************/

    public byte[] nextRandomBytes(int length) {
        // Throws NullPointerException before createCiphers has set random. A negative length
        // throws NegativeArraySizeException.
        byte[] array = new byte[length];
        random.nextBytes(array);
        return array;
    }

    /**
     * Creates both ciphers and the random source. Any provider failure is rethrown wrapped in AesCipherPairException.
     */
    public void createCiphers() throws AesCipherPairException {
        try {
            // Two separate instances, so a decryption never disturbs the state of the encryption
            // cipher.
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            random = new SecureRandom();
        } catch (GeneralSecurityException e) {
            throw new AesCipherPairException(e);
        }
    }

    /**
     * Copies iv and key so later changes to the caller's arrays leave the cipher state alone. The
     * key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws and the error is wrapped
     * in AesCipherPairException.
     */
    public void initIvAndKey(byte[] iv, byte[] key) throws AesCipherPairException {
        // A null iv or key throws NullPointerException here, outside the try, so it is not
        // wrapped.
        this.iv = iv.clone();
        this.key = key.clone();
        try {
            keySpec = new SecretKeySpec(this.key, "AES");
            ivSpec = new IvParameterSpec(this.iv);
            // Both ciphers get the same key and IV, so what one encrypts the other decrypts.
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        } catch (GeneralSecurityException e) {
            throw new AesCipherPairException(e);
        }
    }

    /**
     * Decrypts. Input must be a whole number of 16-byte blocks with valid padding.
     */
    public byte[] decryptMessage(byte[] message) throws AesCipherPairException {
        try {
            // Before initIvAndKey this throws IllegalStateException, which is not wrapped. After
            // doFinal the cipher restarts from the IV given to initIvAndKey.
            return decryptCipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new AesCipherPairException(e);
        }
    }

    /**
     * Encrypts. Output is padded to the next block: 16 bytes in gives 32 bytes out.
     */
    public byte[] encryptMessage(byte[] message) throws AesCipherPairException {
        try {
            // Before initIvAndKey this throws IllegalStateException, which is not wrapped.
            return encryptCipher.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new AesCipherPairException(e);
        }
    }

}
