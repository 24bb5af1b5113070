package com.allatro.api.v1;

/**
 * Body of a reservation import by loyalty number.
 */
public class LoyaltyImportReservationRequest extends Document<LoyaltyImportReservationRequestData> {
}
