package com.tornelia.icedroidplus.stubs;

import com.google.gson.JsonObject;

import standin.kcs.KcsStandIn;

/**
 * The mobile key of the sample hotel: starts the SDK backend's stand-in (KCS) and puts its addresses and the
 * hotel's OAuth client into the remote settings' "mobileKey" section.
 */
public final class MobileKeyEndpoints {
    private MobileKeyEndpoints() {
    }

    public static KcsStandIn register(IcsServer ics) throws Exception {
        KcsStandIn kcs = KcsStandIn.start(0);
        JsonObject mobileKey = ics.data.getAsJsonObject("settings").getAsJsonObject("mobileKey");
        mobileKey.addProperty("kcsBaseUrl", kcs.baseUrl());
        mobileKey.addProperty("kcsAccountBaseUrl", kcs.baseUrl() + "/account");
        return kcs;
    }
}
