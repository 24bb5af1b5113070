package com.oblevex.justinmobile.sdk.model;

import com.google.common.io.BaseEncoding;

/**
 * A mobile key: the key data (hex, as delivered by the key server) that the lock checks, plus
 * the opening mode the lock is asked for.
 */
public class MobileKey {
    private final String keyData;
    /**
     * Mutable, unlike keyData. 0 until set.
     */
    private int openingMode;

    public MobileKey(String keyData) {
        // Trimmed so that surrounding whitespace does not make valid hex fail. null stays null.
        this.keyData = keyData == null ? null : keyData.trim();
    }

    /** Valid when the data is a non-empty even-length hex string. */
    public boolean isValid() {
        // Decodes on every call; no result is cached.
        return getKeyBytes() != null;
    }

    /** The key bytes, or null when the data is not valid hex. */
    public byte[] getKeyBytes() {
        if (keyData == null || keyData.isEmpty()) {
            return null;
        }
        try {
            // Guava base16 decodes upper-case digits only. Odd length or a non-hex character
            // throws, and this returns null.
            return BaseEncoding.base16().decode(keyData.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getKeyData() {
        return keyData;
    }

    public int getOpeningMode() {
        return openingMode;
    }

    public void setOpeningMode(int openingMode) {
        this.openingMode = openingMode;
    }
}
