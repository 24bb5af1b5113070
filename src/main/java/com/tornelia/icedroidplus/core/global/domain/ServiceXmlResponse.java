package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.utility.XMLResponse;

/**
 * A service response whose body was parsed as XML into {@link #mXmlResponse}.
 */
public class ServiceXmlResponse extends ServiceResponse {
    public XMLResponse mXmlResponse;
}
