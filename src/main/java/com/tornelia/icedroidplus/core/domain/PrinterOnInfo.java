package com.tornelia.icedroidplus.core.domain;

/**
 * A printer of the cloud print service found near the device.
 */
public class PrinterOnInfo {
    /**
     * A plain holder. Nothing here parses or checks the values it is given.
     */
    public String printerId;
    public String name;
    public String address;
    /** Distance from the device in km, as the service reports it. */
    public String distance;
}
