package com.tornelia.icedroidplus.core.global.domain;

/**
 * One step of a route: its instructions (HTML), distance and duration texts, and its path as an encoded polyline.
 */
public class GoogleDirectionsRouteStep {
    public String instructions;
    public String distance;
    public String duration;
    /**
     * The encoded polyline string exactly as sent. It is not decoded here.
     */
    public String polyline;
}
