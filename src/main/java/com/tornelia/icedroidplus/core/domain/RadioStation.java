package com.tornelia.icedroidplus.core.domain;

/**
 * A radio station of the feed: its name, stream address, and the genre and country lists it is in.
 */
public class RadioStation {
    public String name;
    public String url;
    /**
     * These point back to the lists that hold this station.
     */
    public RadioGenre genre;
    public RadioCountry country;
}
