package com.assaabloy.mobilekeys.api;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class MobileKeysException extends Exception {
    public MobileKeysException(String message) {
        super(message);
    }
}
