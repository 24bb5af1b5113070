package com.tornelia.icedroidplus.core.enums;

import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The stores: each has its ICS service (paths relative to GlobalSettings.icsUrl) and its confirmation text.
 */
public enum StoreType {
    /**
     * The service is the path segment after icsUrl. The key names a text in the "stores"
     * descriptions section.
     */
    DINING("WSDiningService.asmx", "diningConfirmationText"),
    SPA("WSSpaService.asmx", "spaConfirmationText"),
    LAUNDRY_VALET("WSLaundryService.asmx", "laundryConfirmationText"),
    REQUEST_ITEM("WSHouseKeeping.asmx", "requestItemConfirmationText"),
    CUSTOM("WSCustomStore.asmx", "customConfirmationText");

    private final String service;
    private final String confirmationKey;

    StoreType(String service, String confirmationKey) {
        this.service = service;
        this.confirmationKey = confirmationKey;
    }

    /** Path of the order submission (XML). */
    public String getStoreSaveOrder() {
        // E.g. DINING gives "WSDiningService.asmx/SaveOrder".
        return service + "/SaveOrder";
    }

    /** Path of the option sets of an item. */
    public String getStoreOptionSetsUrl() {
        return service + "/getItemOptionSets";
    }

    /** Text shown once an order of this store is placed. */
    public String getConfirmation() {
        // Looked up on every call, so it follows the descriptions currently loaded.
        return IceDescriptions.get("stores", confirmationKey);
    }
}
