package com.allatro.api.v1;

/**
 * Keys of a reservation.
 */
public class KeyList extends Document<KeyData[]> {
}
