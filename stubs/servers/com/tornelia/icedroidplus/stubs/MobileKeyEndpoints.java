package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonObject;

import standin.kcs.KcsStandIn;
import standin.keystore.AndroidKeyStoreProvider;

/**
 * The mobile key of the sample hotel: points the remote settings' "mobileKey" section (the hotel's OAuth client is in
 * the data) at one SDK backend stand-in (KCS) started for the process, and gives the device its Android Keystore.
 */
public final class MobileKeyEndpoints {
    private static KcsStandIn kcs;

    private MobileKeyEndpoints() {
    }

    public static synchronized void register(IcsServer ics) throws Exception {
        AndroidKeyStoreProvider.install();
        if (kcs == null) {
            kcs = KcsStandIn.start(0);
        }
        JsonObject mobileKey = ics.data.getAsJsonObject("settings").getAsJsonObject("mobileKey");
        mobileKey.addProperty("kcsBaseUrl", kcs.baseUrl());
        mobileKey.addProperty("kcsAccountBaseUrl", kcs.baseUrl() + "/account");
    }
}
