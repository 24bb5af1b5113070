package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.utility.XMLResponse;

import java.util.List;
import java.util.Map;

/**
 * The result of one web service call: the HTTP code (-1 when no response came), the headers, the
 * body and an error text. IceClient fills the fields.
 */
public class ServiceResponse {
    public int mResponseCode;
    public String mResponse;
    public Map<String, List<String>> mHeaderFields;
    public String mError;
    /** The parsed body of an XML call (makeCallXML). */
    public XMLResponse mXmlResponse;

    /**
     * True for a 2xx answer that carries no error.
     */
    public boolean success() {
        // Any non-null error fails the call, even an empty one. A code of -1 or 304 also fails.
        return mError == null && mResponseCode >= 200 && mResponseCode < 300;
    }

    public void setError(String error) {
        // A null message still marks the call as failed.
        mError = error == null ? "" : error;
    }
}
