package com.telmerex.mobile.sdk.backend.messages.registration;

/** How the backend sends the registration confirmation code. */
public enum ConfirmationMethod {
    /**
     * Uses the same constants as the public LcConfirmationMethod.
     */
    EMAIL, SMS, NONE
}
