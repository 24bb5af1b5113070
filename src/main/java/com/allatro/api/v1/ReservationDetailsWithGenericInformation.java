package com.allatro.api.v1;

/**
 * One reservation with the resources named by the include parameter.
 */
public class ReservationDetailsWithGenericInformation extends CompoundDocument<ReservationData> {
}
