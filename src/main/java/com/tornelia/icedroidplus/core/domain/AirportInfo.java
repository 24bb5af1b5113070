package com.tornelia.icedroidplus.core.domain;

/** An airport near the hotel: its code and name. */
public class AirportInfo {
    /**
     * Both fields are required by AirportList.parseJson.
     */
    public String airportCode;
    public String name;
}
