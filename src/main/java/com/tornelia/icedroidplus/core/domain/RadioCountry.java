package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

/** The stations of one country. */
public class RadioCountry {
    /**
     * Filled by Radio.parseJson; names are matched case-sensitively.
     */
    public String country;
    public List<RadioStation> stations = new ArrayList<>();
}
