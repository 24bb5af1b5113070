package com.oblevex.justinmobile.obscured;

/** Asks a KeyTagProvider for a key of a kind (DEFAULT: the opening key). */
public class KeyTagRequest {
    /**
     * The only kind defined here; ProtocolHandler.start always asks for it.
     */
    public static final int DEFAULT = 0;
    final int kind;

    public KeyTagRequest(int kind) {
        this.kind = kind;
    }
}
