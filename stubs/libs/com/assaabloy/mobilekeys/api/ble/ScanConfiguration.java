package com.assaabloy.mobilekeys.api.ble;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class ScanConfiguration {
    private final RootOpeningTrigger rootOpeningTrigger = new RootOpeningTrigger();
    private int[] lockServiceCodes = new int[0];

    public void setLockServiceCodes(int... lockServiceCodes) {
        this.lockServiceCodes = lockServiceCodes;
    }

    public int[] getLockServiceCodes() {
        return lockServiceCodes;
    }

    public RootOpeningTrigger getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }
}
