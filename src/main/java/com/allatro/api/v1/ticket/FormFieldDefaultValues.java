/*
 * A form field's default value can arrive in JSON as a string, a number, an object with a value
 * member, or an array of keys and key/quantity pairs, and all of these are modelled behind one
 * DefaultValue interface. The factory methods pick a concrete class, and each class overrides only
 * the accessors that fit its data; the shared base throws UnsupportedOperationException for the
 * rest. DefaultValueJsonAdapter converts JSON into these classes and back. Parcel support writes a
 * type tag and then the payload, so that CREATOR can rebuild the matching class.
 */
package com.allatro.api.v1.ticket;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates implementations of default values for various use cases.
 */
public final class FormFieldDefaultValues {
  /**
   * Tags written first into each parcel; CREATOR switches on them, so writeToParcel and
   * createFromParcel must agree on these values.
   */
  private static final int TYPE_STRING_VALUE = 0;
  private static final int TYPE_MAP_VALUE = 1;
  private static final int TYPE_NUMBER_VALUE = 2;

  public static DefaultValue fromString(String value) {
    return new StringDefault(value);
  }

  public static DefaultValue fromInt(int value) {
    return new NumberDefault(value);
  }

  public static DefaultValue fromKeyValues(List<KeyedValue> values) {
    return new KeyedValueDefault(values);
  }

  public static DefaultValue raw(JsonElement element) {
    return new RawDefaultValue(element);
  }

  private static abstract class DefaultValueImpl implements DefaultValue {
    public static final Parcelable.Creator<DefaultValue> CREATOR
        = new Parcelable.Creator<DefaultValue>() {

      @Override
      public DefaultValue createFromParcel(Parcel source) {
        // Reads the tag written first by writeToParcel, then the payload in the same order; an
        // unknown tag falls through to the exception below.
        switch (source.readInt()) {
          case TYPE_STRING_VALUE:
            return FormFieldDefaultValues.fromString(source.readString());
          case TYPE_MAP_VALUE:
            // Each entry is cast to KeyedValue, so the array must hold only what KeyedValueDefault
            // wrote.
            Parcelable[] entries = source.readParcelableArray(getClass().getClassLoader());
            List<KeyedValue> keyedValues = new ArrayList<>(entries.length);
            for (Parcelable value : entries) {
              keyedValues.add(((KeyedValue) value));
            }
            return FormFieldDefaultValues.fromKeyValues(keyedValues);
          case TYPE_NUMBER_VALUE:
            return FormFieldDefaultValues.fromInt(source.readInt());
        }
        throw new UnsupportedOperationException();
      }

      @Override
      public DefaultValue[] newArray(int size) {
        return new DefaultValue[size];
      }
    };

    @Override
    public List<KeyedValue> asTypeQuantity() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int asInt() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String asString() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean asBoolean() {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<String> asSelectedKeys() {
      // Shared single-value form that wraps asString, so a subclass whose asString throws also
      // throws here.
      return Collections.<String>singletonList(asString());
    }

    @Override
    public JsonElement raw() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int describeContents() {
      return 0;
    }
  }

  static class StringDefault extends DefaultValueImpl {
    private final String value;

    public StringDefault(String value) {
      this.value = value;
    }

    @Override
    public String asString() {
      return value;
    }

    @Override
    public int asInt() {
      // Throws NumberFormatException for text that is not a decimal integer, e.g. "abc" or " 12"
      // with a leading space.
      return Integer.parseInt(value);
    }

    @Override
    public boolean asBoolean() {
      // True only for "true" in any letter case; other text, including "1", gives false.
      return Boolean.parseBoolean(value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(TYPE_STRING_VALUE);
      dest.writeString(value);
    }
  }

  static final class RawDefaultValue extends DefaultValueImpl {
    private final JsonElement raw;

    public RawDefaultValue(JsonElement element) {
      // A null element is stored as JsonNull so raw() never returns null.
      raw = element != null ? element : JsonNull.INSTANCE;
    }

    @Override
    public JsonElement raw() {
      return raw;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      throw new UnsupportedOperationException();
    }
  }

  static final class KeyedValueDefault extends DefaultValueImpl {
    private final List<KeyedValue> data;

    public KeyedValueDefault(List<KeyedValue> data) {
      this.data = data;
    }

    @Override
    public List<KeyedValue> asTypeQuantity() {
      return data;
    }

    @Override
    public int asInt() {
      // An empty list reads as zero instead of failing; otherwise the first entry wins, e.g.
      // entries (a, 3) and (b, 5) give 3.
      if (data.isEmpty()) {
        return 0;
      }
      return data.get(0).getQuantity();
    }

    @Override
    public String asString() {
      // Same first-entry rule as asInt, with null standing for an empty list.
      return data.isEmpty() ? null : data.get(0).getKey();
    }

    @Override
    public List<String> asSelectedKeys() {
      List<String> keys = new ArrayList<>(data.size());
      for (KeyedValue value : data) {
        keys.add(value.getKey());
      }
      return keys;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(TYPE_MAP_VALUE);
      // Each KeyedValue must be Parcelable, or copying into the Parcelable array fails; CREATOR
      // reads the array back under the map tag.
      dest.writeParcelableArray(data.toArray(new Parcelable[data.size()]), 0);
    }
  }

  static class NumberDefault extends DefaultValueImpl {
    private final int value;

    public NumberDefault(int value) {
      this.value = value;
    }

    @Override
    public String asString() {
      return String.valueOf(value);
    }

    @Override
    public int asInt() {
      return value;
    }

    @Override
    public boolean asBoolean() {
      // Any nonzero number, e.g. -1 or 2, counts as true.
      return value != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(TYPE_NUMBER_VALUE);
      dest.writeInt(value);
    }
  }

  /**
   * Exposes the concrete classes, which are not otherwise visible outside this package.
   */
  public static List<Class<?>> implementations() {
    return Arrays.asList((Class<?>) KeyedValueDefault.class, StringDefault.class,
        NumberDefault.class, RawDefaultValue.class);
  }

  /**
   * Keyed lists are written as arrays of key/value objects, raw values as their JSON tree, and
   * everything else as a JSON string. So a NumberDefault of 5 is written as "5" and reads back as
   * a StringDefault whose asInt still gives 5.
   */
  static class DefaultValueJsonAdapter extends TypeAdapter<DefaultValue> {
    @Override
    public void write(JsonWriter out, DefaultValue value) throws IOException {
      if (value instanceof KeyedValueDefault) {
        out.beginArray();
        for (KeyedValue keyedValue : value.asTypeQuantity()) {
          out.beginObject();
          out.name("key");
          out.value(keyedValue.getKey());
          out.name("value");
          out.value(keyedValue.getQuantity());
          out.endObject();
        }
        out.endArray();
      } else if (value instanceof RawDefaultValue) {
        TypeAdapters.JSON_ELEMENT.write(out, value.raw());
      } else {
        out.value(value.asString());
      }
    }

    /**
     * Fills one member of a keyed-value object: "value" and "quantity" both set the integer
     * quantity and "label" is ignored. Any other name aborts the whole read and reports its JSON
     * path.
     */
    private static void readKeyOrValue(JsonReader reader, KeyedValue keyedValue) throws IOException {
      String name = reader.nextName();
      switch (name) {
        case "key":
          keyedValue.setKey(reader.nextString());
          break;
        case "label":
          reader.skipValue();
          break;
        case "value":
          keyedValue.setQuantity(reader.nextInt());
          break;
        case "quantity":
          keyedValue.setQuantity(reader.nextInt());
          break;
        default:
          throw new UnsupportedOperationException("Cannot handle '" +
                  name + "' at " + reader.getPath());
      }
    }

    @Override
    public DefaultValue read(JsonReader reader) throws IOException {
      DefaultValue defaultValue;
      // The class is chosen by the next token; booleans, null and any other token reach the
      // default branch and throw.
      switch (reader.peek()) {
        case STRING:
          defaultValue = FormFieldDefaultValues.fromString(reader.nextString());
          break;
        case BEGIN_OBJECT:
          // An object with no "value" member leaves the result null; when present that member must
          // be a string, and other members are skipped.
          defaultValue = null;
          reader.beginObject();
          while (reader.peek() != JsonToken.END_OBJECT) {
            String name = reader.nextName();
            if ("value".equals(name)) {
              defaultValue = FormFieldDefaultValues.fromString(reader.nextString());
            } else {
              reader.skipValue();
            }
          }
          reader.endObject();
          break;
        case NUMBER:
          defaultValue = FormFieldDefaultValues.fromInt(reader.nextInt());
          break;
        // Array entries may mix three shapes: a nested array [key, anything] that keeps only the
        // key, an object read by readKeyOrValue, or a bare key with no quantity. For example
        // [["a", 1], {"key": "b", "quantity": 2}, "c"] yields keys a, b and c.
        case BEGIN_ARRAY:
          List<KeyedValue> keyedValues = new ArrayList<>();
          reader.beginArray();
          while (reader.peek() != JsonToken.END_ARRAY) {
            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
              KeyedValue keyedValue = new KeyedValue();
              reader.beginArray();
              // Map key
              keyedValue.setKey(reader.nextString());
              // Skip the map value, if there is one
              if (reader.peek() != JsonToken.END_ARRAY) {
                reader.skipValue();
              }
              reader.endArray();
              keyedValues.add(keyedValue);
            } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
              KeyedValue keyedValue = new KeyedValue();
              reader.beginObject();
              while (reader.peek() != JsonToken.END_OBJECT) {
                readKeyOrValue(reader, keyedValue);
              }
              reader.endObject();
              keyedValues.add(keyedValue);
            } else {
              KeyedValue keyedValue = new KeyedValue();
              keyedValue.setKey(reader.nextString());
              keyedValues.add(keyedValue);
            }
          }
          reader.endArray();
          // An empty array gives an empty list, so asInt then reads 0 and asString null.
          defaultValue = FormFieldDefaultValues.fromKeyValues(keyedValues);
          break;
        default:
          throw new IllegalStateException("Unexpected element:" + reader.peek() +
                  " at " + reader.getPath());
      }

      return defaultValue;
    }
  }

  private FormFieldDefaultValues() {
  }
}
