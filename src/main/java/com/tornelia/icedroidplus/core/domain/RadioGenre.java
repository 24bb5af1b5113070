package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

/** The stations of one genre. */
public class RadioGenre {
    /**
     * Filled by Radio.parseJson; names are matched case-sensitively.
     */
    public String genre;
    public List<RadioStation> stations = new ArrayList<>();
}
