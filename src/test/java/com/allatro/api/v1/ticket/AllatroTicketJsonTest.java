/*
 * Parses ticket-service JSON with the Gson that the AllatroClient builder yields when given
 * KcsticketApiJson's configuration. It also round-trips details values through Gson and Android
 * Parcels. The first test reads details in two shapes, an object keyed by field and an array of
 * key/value entries, and reads an embedded work order. The second test serializes each
 * DefaultValue kind and compares the values through describe's string form.
 */
package com.allatro.api.v1.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.allatro.restapi.v1.AllatroClient;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.Instant;

import java.util.List;

/** Ticket details, form-field values and work orders from the ticket service's JSON (the ticket client's Gson). */
@RunWith(RobolectricTestRunner.class)
public class AllatroTicketJsonTest {
    /**
     * Only the Gson is taken from the built client, and no request is made.
     */
    private final Gson gson = new AllatroClient.Builder(RuntimeEnvironment.getApplication())
            .defaultBaseUrl("https://127.0.0.1", "/ticket")
            .gson(KcsticketApiJson.gsonConfig())
            .doNotEnforceSingleton()
            .build().getGson();

    /**
     * The work order fragment spliced into the first test's JSON. Its status, due date and first
     * location are asserted below.
     */
    private static final String WORK_ORDER = "\"work_order\": {\"_id\": \"wo-1\", \"number\": 17, \"status\": \"in_progress\","
            + " \"valid_status_transitions\": [\"on_hold\", \"completed\"], \"due_date\": \"2026-12-14T18:00:00Z\","
            + " \"locations\": [{\"_id\": \"loc-101\", \"name\": \"Room 101\"}], \"assigned\": {\"_id\": \"u-3\", \"name\": \"Sam\"},"
            + " \"body\": {\"text\": \"Two towels\"}, \"is_late\": true}";

    @Test
    public void ticketDetailsParseFromTheObjectAndTheArrayForm() {
        // In the object form each key of details becomes one part, in order. towels mixes an
        // object entry with a [key, quantity] array, and both count as selected keys. asInt yields
        // 2, the first entry's quantity, not the sum 3.
        TicketDetailsResponse legacy = gson.fromJson("{\"_id\": \"t-1\", \"details\": {\"notes\": \"late arrival\","
                + " \"towels\": [{\"key\": \"bath\", \"label\": \"Bath towel\", \"quantity\": 2}, [\"hand\", 1]], \"guests\": 3}, "
                + WORK_ORDER + "}", TicketDetailsResponse.class);
        TicketDetailsPart[] parts = legacy.getDetails();
        assertEquals(3, parts.length);
        assertEquals("notes", parts[0].getKey());
        assertEquals("late arrival", parts[0].getValue().asString());
        assertEquals(List.of("bath", "hand"), parts[1].getValue().asSelectedKeys());
        assertEquals(2, parts[1].getValue().asInt());
        assertEquals(3, parts[2].getValue().asInt());

        WorkOrder order = legacy.getWorkOrder();
        assertEquals(WorkOrderStatus.IN_PROGRESS, order.getStatus());
        assertEquals(Instant.parse("2026-12-14T18:00:00Z"), order.getDueDate());
        assertEquals("Room 101", order.getLocations()[0].getName());
        // Writing the work order to a Parcel and reading it back must give the same toString.
        WorkOrder copy = parcelled(order);
        assertEquals(order.toString(), copy.toString());

        // In the array form each entry has a key and a value object whose own value field holds
        // the text.
        TicketDetailsPart[] array = gson.fromJson("{\"details\": [{\"key\": \"notes\", \"value\": {\"value\": \"quiet room\"}}]}",
                TicketDetailsResponse.class).getDetails();
        assertEquals("quiet room", array[0].getValue().asString());
    }

    @Test
    public void eachValueKindRoundTripsThroughGsonAndAParcel() {
        KeyedValue towels = new KeyedValue();
        towels.setKey("bath");
        towels.setQuantity(2);
        for (DefaultValue value : List.of(FormFieldDefaultValues.fromString("late"), FormFieldDefaultValues.fromInt(4),
                FormFieldDefaultValues.fromKeyValues(List.of(towels)))) {
            String json = gson.toJson(new TicketDetailsPart("k", value));
            DefaultValue back = gson.fromJson(json, TicketDetailsPart.class).getValue();
            // Passing json as the message shows the serialized form when a kind fails to
            // round-trip.
            assertEquals(json, describe(value), describe(back));

            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(value, 0);
            // Rewinding to position 0 makes the read replay exactly what was written.
            parcel.setDataPosition(0);
            DefaultValue unparcelled = parcel.readParcelable(getClass().getClassLoader());
            assertEquals(describe(value), describe(unparcelled));
        }
    }

    private static String describe(DefaultValue value) {
        // Keyed values are compared through asTypeQuantity's string, and all other kinds through
        // asString.
        return value instanceof FormFieldDefaultValues.KeyedValueDefault ? value.asTypeQuantity().toString() : value.asString();
    }

    /**
     * Parcels any Parcelable and reads it back with the value's own class loader, so the concrete
     * class can be resolved.
     */
    private static <T extends Parcelable> T parcelled(T value) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        return parcel.readParcelable(value.getClass().getClassLoader());
    }
}
