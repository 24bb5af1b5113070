/*
 * Holds one metadata value, which is a string, a long or a base64 string, tagged with a
 * MetaValueType, and converts it from a MetaRecord and to or from a one-key JSON object. Slots
 * that are not in use keep their defaults of "" and 0L. equals and hashCode therefore compare all
 * three slots. fromRecord and fromJson test their sources in a fixed order (string, then long,
 * then base64), so the first value present wins. toJson writes only the slot that the type
 * selects.
 */
package com.telmerex.mobile.sdk.b.device.file;

import com.telmerex.mobile.sdk.common.messages.meta.MetaRecord;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetaValue {

    private String stringValue = "";
    private Long longValue = 0L;
    private String base64Value = "";
    /**
     * Defaults to emptyValue. It is package-private, so the static factories and other code in the
     * same package can set it directly.
     */
    MetaValueType type = MetaValueType.emptyValue;

    public MetaValue() {
    }

    /**
     * Only the stringValue and base64Value types store v. For example, ("x", longValue) gives type
     * longValue with longValue still 0 and the string dropped.
     */
    public MetaValue(String v, MetaValueType t) {
        this();
        this.type = t;
        if(this.type == MetaValueType.stringValue) {
            this.stringValue = v;
        } else if(this.type == MetaValueType.base64Value) {
            this.base64Value = v;
        }
    }

    /**
     * v is stored only when t is longValue; any other type keeps longValue at 0.
     */
    public MetaValue(long v, MetaValueType t) {
        this();
        this.type = t;
        if(this.type == MetaValueType.longValue) {
            this.longValue = v;
        }
    }

    public MetaValueType getType() { return type; }
    public String getBase64Value() { return base64Value; }
    public Long getLongValue() { return longValue; }
    public String getStringValue() { return stringValue; }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        MetaValue metaValue = (MetaValue) o;
        // The type is not compared, so new MetaValue() and new MetaValue("", stringValue) are
        // equal because all three slots hold the same defaults.
        return stringValue.equals(metaValue.stringValue) &&
                longValue.equals(metaValue.longValue) &&
                base64Value.equals(metaValue.base64Value);
    }

    @Override
    public int hashCode() {
        // Mixes the same three slots that equals compares, so equal values produce equal hashes.
        int result = 242905 + (stringValue != null ? stringValue.hashCode() : 0) + 6565;
        result = result + (37 * result + (longValue != null ? longValue.hashCode() : 0));
        result = result + (37 * result + (base64Value != null ? base64Value.hashCode() : 0));
        return result;
    }

    /**
     * The getters are tried in the order string, long, base64; when all three return null, the
     * value is emptyValue.
     */
    public static MetaValue fromRecord(MetaRecord mr) {
        MetaValue v = new MetaValue();
        if(mr.getStringValue() != null) {
            v.stringValue = mr.getStringValue();
            v.type = MetaValueType.stringValue;
        } else if(mr.getLongValue() != null) {
            v.longValue = mr.getLongValue();
            v.type = MetaValueType.longValue;
        } else if(mr.getBase64Value() != null) {
            v.base64Value = mr.getBase64Value();
            v.type = MetaValueType.base64Value;
        } else {
            v.type = MetaValueType.emptyValue;
        }
        return v;
    }

    public static MetaValue fromJson(JSONObject jsonObject) throws JSONException {
        MetaValue v = new MetaValue();
        v.type = MetaValueType.unknownValue;
        // The JSON keys are "stringValue", "longValue" and "base64BinaryValue". An object with
        // none of them becomes emptyValue.
        if(jsonObject.has("stringValue")) {
            v.stringValue = jsonObject.getString("stringValue");
            v.type = MetaValueType.stringValue;
        } else if(jsonObject.has("longValue")) {
            v.longValue = jsonObject.getLong("longValue");
            v.type = MetaValueType.longValue;
        } else if(jsonObject.has("base64BinaryValue")) {
            v.base64Value = jsonObject.getString("base64BinaryValue");
            v.type = MetaValueType.base64Value;
        } else {
            v.type = MetaValueType.emptyValue;
        }
        return v;
    }

    /**
     * emptyValue falls through to default and yields {}. unknownValue throws a JSONException, and
     * a constructor can produce that type.
     */
    public static JSONObject toJson(MetaValue mv) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        switch(mv.type) {
            case unknownValue:
                throw new JSONException("Unknown meta value type");
            case stringValue:
                jsonObject.put("stringValue", mv.getStringValue());
                break;
            case longValue:
                jsonObject.put("longValue", mv.getLongValue());
                break;
            case base64Value:
                jsonObject.put("base64BinaryValue", mv.getBase64Value());
                break;
            default:
                break;
        }
        return jsonObject;
    }
}
