package com.tornelia.icedroidplus.core.domain;

/** An airline of the flight information. */
public class AirlineInfo {
    /**
     * Filled by FlightHistoryInfo from its required "airline" member.
     */
    public String name;
}
