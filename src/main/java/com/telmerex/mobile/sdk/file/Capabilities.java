/*
 * Immutable pair of support flags for BLE and NFC HCE, with several getters aliasing each flag:
 * isBle, isBleSupported, isPrimaryEnabled and isBleCapable read ble, and the other five read hce.
 * toJson and fromJson use {"ble":bool,"hce":bool}, and fromJson throws JSONException when either
 * key is missing.
 */
package com.telmerex.mobile.sdk.file;

import org.json.JSONException;
import org.json.JSONObject;

/** Which radio interfaces (BLE first, NFC HCE second) a device or file supports. */
public class Capabilities {
    private final boolean ble;
    private final boolean hce;

    public Capabilities(boolean ble, boolean hce) {
        this.ble = ble;
        this.hce = hce;
    }

    public boolean isBle() {
        return ble;
    }

    public boolean isHce() {
        return hce;
    }

    public boolean isBleSupported() {
        return ble;
    }

    public boolean isHceSupported() {
        return hce;
    }

    public boolean isNfcHceSupported() {
        return hce;
    }

    public boolean isPrimaryEnabled() {
        return ble;
    }

    public boolean isSecondaryEnabled() {
        return hce;
    }

    public boolean isBleCapable() {
        return ble;
    }

    public boolean isNfcCapable() {
        return hce;
    }

    public static JSONObject toJson(Capabilities c) throws JSONException {
        return new JSONObject().put("ble", c.ble).put("hce", c.hce);
    }

    public static Capabilities fromJson(JSONObject json) throws JSONException {
        return new Capabilities(json.getBoolean("ble"), json.getBoolean("hce"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Capabilities && ((Capabilities) o).ble == ble && ((Capabilities) o).hce == hce;
    }

    @Override
    public int hashCode() {
        // Packs the two flags as bits, giving 0 to 3 with one value per combination, consistent
        // with equals; for example, ble only gives 2 and both flags give 3.
        return (ble ? 2 : 0) + (hce ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Capabilities{ble=" + ble + ", hce=" + hce + "}";
    }
}
