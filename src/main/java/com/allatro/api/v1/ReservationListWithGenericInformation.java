package com.allatro.api.v1;

/**
 * Reservations with the resources named by the include parameter.
 */
public class ReservationListWithGenericInformation extends CompoundDocument<ReservationData[]> {
}
