package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public class TapOpeningTrigger implements OpeningTrigger {
    public TapOpeningTrigger(Context context) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /** A reader in proximity range is opened, as a tap would. */
    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        return reader != null && reader.isInProximityRange() ? OpeningTriggerAction.OPEN : OpeningTriggerAction.IGNORE;
    }
}
