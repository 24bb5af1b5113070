package com.assaabloy.mobilekeys.api;

import java.util.ArrayList;
import java.util.List;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class MobileKeys {
    private final List<MobileKey> keys = new ArrayList<>();

    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        return new ArrayList<>(keys);
    }
}
