package com.telmerex.mobile.sdk.internal.util.io.object.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Java serialization of the legacy wallet records. */
public final class ObjectSerializer {
    private ObjectSerializer() {
    }

    public static Object deserialize(byte[] data) throws SerializationException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            throw new SerializationException("not a serialized object", e);
        }
    }

    public static byte[] serialize(Serializable object) throws SerializationException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new SerializationException("not serializable", e);
        }
    }
}
