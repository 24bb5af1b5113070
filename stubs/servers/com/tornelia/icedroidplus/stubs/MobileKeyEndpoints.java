package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonObject;

import standin.kcs.KcsStandIn;
import standin.keystore.AndroidKeyStoreProvider;

/**
 * The mobile key of the sample hotel: starts the SDK backend's stand-in (KCS), puts its addresses into the remote
 * settings' "mobileKey" section (the hotel's OAuth client is in the data) and gives the device its Android Keystore.
 */
public final class MobileKeyEndpoints {
    private MobileKeyEndpoints() {
    }

    public static KcsStandIn register(IcsServer ics) throws Exception {
        AndroidKeyStoreProvider.install();
        KcsStandIn kcs = KcsStandIn.start(0);
        JsonObject mobileKey = ics.data.getAsJsonObject("settings").getAsJsonObject("mobileKey");
        mobileKey.addProperty("kcsBaseUrl", kcs.baseUrl());
        mobileKey.addProperty("kcsAccountBaseUrl", kcs.baseUrl() + "/account");
        return kcs;
    }
}
