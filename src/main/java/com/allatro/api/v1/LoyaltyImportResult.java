package com.allatro.api.v1;

/**
 * The reservations found by a loyalty number, with their included resources.
 */
public class LoyaltyImportResult extends ReservationListWithGenericInformation {
}
