/*
 * Supplies Gson type adapters that convert threetenbp Instant, LocalDate and LocalTime values to
 * and from JSON strings. Each public factory wraps its adapter with nullSafe, so JSON null reads
 * as null and a null value writes JSON null. The inner adapters therefore only see non-null
 * values.
 */
package com.allatro.restapi.v1;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.format.ResolverStyle;
import org.threeten.bp.temporal.ChronoField;

public final class JsonDateTimeAdapters {
    private JsonDateTimeAdapters() {
    }

    public static TypeAdapter<Instant> timestampAdapter() {
        return new TimestampAdapter().nullSafe();
    }

    public static TypeAdapter<LocalDate> localDateAdapter() {
        return new DateAdapter().nullSafe();
    }

    public static TypeAdapter<LocalTime> localTimeAdapter() {
        return new TimeAdapter().nullSafe();
    }

    // Map to LocalTime object
    private static class TimeAdapter extends TypeAdapter<LocalTime> {
        /**
         * Hour and minute are required with exactly two digits each. Seconds and a fraction of up
         * to nine digits after a decimal point are optional, so 09:30 and 09:30:15.25 parse but
         * 9:30 does not. Formatting always prints seconds and omits a zero fraction, so nine
         * thirty is written as 09:30:00.
         */
        private static final DateTimeFormatter ISO_24H_TIME = new DateTimeFormatterBuilder()
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .optionalStart()
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .optionalStart()
                .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
                .toFormatter(Locale.US)
                .withResolverStyle(ResolverStyle.SMART);

        private static LocalTime parseTime(String s) {
            return LocalTime.parse(s, ISO_24H_TIME);
        }

        private static String formatTime(LocalTime input) {
            return ISO_24H_TIME.format(input);
        }

        @Override
        public void write(JsonWriter out, LocalTime value) throws IOException {
            out.value(formatTime(value));
        }

        @Override
        public LocalTime read(JsonReader in) throws IOException {
            // A malformed string throws DateTimeParseException out of read.
            return parseTime(in.nextString());
        }
    }

    private static class DateAdapter extends TypeAdapter<LocalDate> {
        /**
         * ISO_LOCAL_DATE expects year-month-day separated by dashes, with no time or offset; any
         * trailing part fails to parse.
         */
        private static LocalDate parseDate(String s) {
            return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
        }

        private static String formatDate(LocalDate input) {
            return DateTimeFormatter.ISO_LOCAL_DATE.format(input);
        }

        @Override
        public void write(JsonWriter out, LocalDate value) throws IOException {
            out.value(formatDate(value));
        }

        @Override
        public LocalDate read(JsonReader in) throws IOException {
            return parseDate(in.nextString());
        }
    }

    private static class TimestampAdapter extends TypeAdapter<Instant> {
        /**
         * Instant.parse accepts only UTC text ending in Z. A string with a numeric offset such as
         * +02:00 fails there, is then read as an offset date-time and is converted to the same
         * instant. If both attempts fail, the second DateTimeParseException propagates.
         */
        private static Instant parseTimestamp(String input) {
            try {
                return Instant.parse(input);
            } catch (DateTimeParseException e) {
                // Try to interpret as a date-time with an offset
                return Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(input));
            }
        }

        private static String formatTimestamp(Instant input) {
            // Output is always UTC with a trailing Z, so an offset read on input is not written
            // back.
            return DateTimeFormatter.ISO_INSTANT.format(input);
        }

        @Override
        public void write(JsonWriter out, Instant value) throws IOException {
            out.value(formatTimestamp(value));
        }

        @Override
        public Instant read(JsonReader in) throws IOException {
            return parseTimestamp(in.nextString());
        }
    }
}
