/*
 * BleLibException subtype with a cause; QueueException extends it.
 */
package com.telmerex.mobile.sdk.ble;

public class ServiceLookupException extends BleLibException {
    public ServiceLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
