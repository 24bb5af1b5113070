package com.assaabloy.mobilekeys.api.ble;

import java.util.ArrayList;
import java.util.List;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class RootOpeningTrigger {
    private final List<OpeningTrigger> triggers = new ArrayList<>();

    public void add(OpeningTrigger trigger) {
        triggers.add(trigger);
    }

    public List<OpeningTrigger> getTriggers() {
        return triggers;
    }
}
