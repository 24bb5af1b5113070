package com.allatro.api.v1;

/**
 * Body of a reservation import by confirmation number.
 */
public class ImportReservationRequest extends Document<ImportReservationRequestData> {
}
