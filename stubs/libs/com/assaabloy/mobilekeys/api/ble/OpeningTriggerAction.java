package com.assaabloy.mobilekeys.api.ble;

/* Stand-in for the Assa Abloy Mobile Keys SDK (not served by any registry): only the members the digital-key SDK calls. */
public enum OpeningTriggerAction {
    OPEN, IGNORE
}
