package com.tornelia.icedroidplus.core.global.domain;

/**
 * A service response whose body was parsed as XML into {@link #mXmlResponse}.
 */
public class ServiceXmlResponse extends ServiceResponse {
}
