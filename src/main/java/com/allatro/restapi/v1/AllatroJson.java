package com.allatro.restapi.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;

/**
 * The Gson of one AllatroClient: the threeten date and time adapters, then the caller's config,
 * which may replace them.
 */
final class AllatroJson {
    final Gson gson;

    AllatroJson(AllatroGsonConfig config) {
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Instant.class, JsonDateTimeAdapters.timestampAdapter())
                .registerTypeAdapter(LocalDate.class, JsonDateTimeAdapters.localDateAdapter())
                .registerTypeAdapter(LocalTime.class, JsonDateTimeAdapters.localTimeAdapter());
        // A null config keeps only the three default adapters.
        if (config != null) {
            config.onCreateGson(builder);
        }
        // Built after the config has run, so everything the config registered is included.
        gson = builder.create();
    }
}
