package com.oblevex.justinmobile.obscured;

/**
 * ProtocolHandler.start asks with KeyTagRequest.DEFAULT and passes a null key when the answer is
 * null.
 */
public interface KeyTagProvider {
    /** The key asked for, or null when there is none. */
    KeyTag getKeyTag(KeyTagRequest request);
}
