package com.allatro.api.v1.ticket;

import com.allatro.restapi.v1.AllatroGsonConfig;
import com.google.gson.GsonBuilder;

/**
 * The ticket service's JSON: form values through their own adapter, and details parts in either
 * the array or the legacy object form.
 */
public final class KcsticketApiJson {
    private KcsticketApiJson() {
    }

    public static AllatroGsonConfig gsonConfig() {
        return new AllatroGsonConfig() {
            @Override
            public void onCreateGson(GsonBuilder builder) {
                // nullSafe maps JSON null to a null DefaultValue without reaching the adapter; the
                // hierarchy adapter also covers every implementing class.
                builder.registerTypeHierarchyAdapter(DefaultValue.class, new FormFieldDefaultValues.DefaultValueJsonAdapter().nullSafe())
                        .registerTypeAdapter(TicketDetailsPart[].class, new LegacyTicketDetailsPartParser());
            }
        };
    }
}
