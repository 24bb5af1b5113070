/*
 * Reads one Java-serialized object from a byte array and turns any failure into a
 * SerializationException.
 */
package com.telmerex.mobile.sdk.internal.util.io.object.serialization;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/** Java serialization of the legacy wallet records. */
public final class ObjectSerializer {
    private ObjectSerializer() {
    }

    public static Object deserialize(byte[] data) throws SerializationException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            // Every failure maps to this one message, with the original exception kept as the
            // cause.
            throw new SerializationException("not a serialized object", e);
        }
    }

}
