package com.telmerex.mobile.sdk.d.a.h.a;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds a pair of AES/CBC/PKCS5Padding ciphers sharing one key and IV: one for encryption and one
 * for decryption. Call a() before any other method, and the overload with iv and key before
 * encrypting or decrypting.
 */
public class a {

    private SecureRandom c;
    private Cipher a;
    private Cipher b;

    private byte[] e;
    private byte[] d;

    private IvParameterSpec g;
    private SecretKeySpec f;


    public a(Context context) {

    }

    /*******************************************************************************************************************
     **** PUBLIC
     ******************************************************************************************************************/

    public byte[] a(int length) {
        byte[] array = new byte[length];
        c.nextBytes(array);
        return array;
    }

    /**
     * Creates both ciphers and the random source. Any provider failure is rethrown wrapped in b.
     */
    public void a() throws b {
        try {
            a = Cipher.getInstance("AES/CBC/PKCS5Padding");
            b = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c = new SecureRandom();
        } catch (GeneralSecurityException e) {
            throw new b(e);
        }
    }

    /**
     * Copies iv and key so later changes to the caller's arrays leave the cipher state alone. The
     * key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws and the error is wrapped
     * in b.
     */
    public void a(byte[] iv, byte[] key) throws b {
        this.d = iv.clone();
        this.e = key.clone();
        try {
            f = new SecretKeySpec(this.e, "AES");
            g = new IvParameterSpec(this.d);
            b.init(Cipher.DECRYPT_MODE, f, g);
            a.init(Cipher.ENCRYPT_MODE, f, g);
        } catch (GeneralSecurityException e) {
            throw new b(e);
        }
    }

    /**
     * Decrypts. Input must be a whole number of 16-byte blocks with valid padding.
     */
    public byte[] a(byte[] message) throws b {
        try {
            return b.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new b(e);
        }
    }

    /**
     * Encrypts. Output is padded to the next block: 16 bytes in gives 32 bytes out.
     */
    public byte[] b(byte[] message) throws b {
        try {
            return a.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new b(e);
        }
    }

}
