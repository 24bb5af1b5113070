package com.telmerex.mobile.sdk.api.types;

/** How the backend sends the registration confirmation code. */
public enum LcConfirmationMethod {
    /**
     * Uses the same constants as ConfirmationMethod of the backend registration messages.
     */
    EMAIL, SMS, NONE
}
