package com.assaabloy.mobilekeys.api.ble;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public interface OpeningTrigger {
    void onCreate();

    void onDestroy();

    OpeningTriggerAction onScanReceived(Reader reader);
}
