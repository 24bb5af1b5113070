/*
 * Gson factory for a polymorphic base class. registerSubtype fills a label-to-class map. When Gson
 * asks for exactly the base type, create builds one delegate adapter per registered subtype and
 * returns an adapter that picks a delegate by label on read and by the value's runtime class on
 * write.
 */
package com.allatro.mobilesdk.digitalkey.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes subtypes of a base class by a label field. The label field belongs to the
 * objects themselves (PersistedState serialises its own "state"), so it is written as the subtype
 * writes it and left in place when read.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    /**
     * LinkedHashMap keeps registration order; registering a label again replaces its class.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        labelToSubtype.put(label, type);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Any other type, subtypes included, gets null, so Gson moves on to its next factory.
        if (type.getRawType() != baseType) {
            return null;
        }
        // Delegates are resolved once per create call, so a subtype registered after Gson has
        // built this adapter is unknown to it.
        final Map<String, TypeAdapter<?>> byLabel = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> bySubtype = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so the subtype gets the adapter Gson would
            // use without it rather than recursing back here.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            byLabel.put(entry.getKey(), delegate);
            bySubtype.put(entry.getValue(), delegate);
        }
        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                // The whole object is parsed into a tree first so the label can be read before a
                // delegate is chosen; a JSON value that is not an object fails in getAsJsonObject.
                JsonElement element = Streams.parse(in);
                JsonElement label = element.getAsJsonObject().get(typeFieldName);
                if (label == null) {
                    throw new JsonParseException("no field named " + typeFieldName + " in " + baseType);
                }
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) byLabel.get(label.getAsString());
                if (delegate == null) {
                    throw new JsonParseException("unknown " + baseType + " subtype " + label.getAsString());
                }
                // The delegate gets the tree with the label field still in it.
                return delegate.fromJsonTree(element);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                // The lookup uses the exact runtime class, so an instance of a subclass of a
                // registered subtype is rejected.
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) bySubtype.get(value.getClass());
                if (delegate == null) {
                    throw new JsonParseException("unregistered subtype " + value.getClass().getName());
                }
                // The delegate's output is written unchanged, so the label appears only if the
                // subtype serialises it itself.
                JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
                Streams.write(object, out);
            }
        };
    }
}
