package com.allatro.api.v1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the JSON:API resources with attributes that a response may include (locations,
 * affiliates and keys): the id and type, then a presence flag and the attributes that
 * the subclass reads and writes.
 */
public abstract class ResourceData<A> extends ResourceObject<A> implements Parcelable {

    protected ResourceData() {
    }

    protected ResourceData(Parcel in) {
        readIdAndType(this, in);
        // 1 means attributes follow; 0 leaves them null. The flag must precede the attributes here
        // and in writeToParcel.
        if (in.readInt() == 1) {
            setAttributes(readAttributes(in));
        }
    }

    /** Reads the attributes' fields in the order writeAttributes wrote them. */
    abstract A readAttributes(Parcel in);

    /**
     * Writes fields in the order readAttributes reads them; called only with non-null attributes.
     */
    abstract void writeAttributes(Parcel out, A attributes);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeIdAndType(this, out);
        A attributes = getAttributes();
        out.writeInt(attributes == null ? 0 : 1);
        if (attributes != null) {
            writeAttributes(out, attributes);
        }
    }

    /** Reads the id and type that writeIdAndType wrote; shared with LocationTypeData, which has no attributes. */
    static void readIdAndType(Entity entity, Parcel in) {
        // id first, then type, matching writeIdAndType.
        entity.setId(in.readString());
        entity.setType(in.readString());
    }

    static void writeIdAndType(Entity entity, Parcel out) {
        out.writeString(entity.getId());
        out.writeString(entity.getType());
    }

    /** Reads an enum that writeEnum wrote; -1 stands for null. */
    static <E extends Enum<E>> E readEnum(Parcel in, E[] values) {
        int ordinal = in.readInt();
        // values must be the same enum's values() in unchanged order, or a stored ordinal maps to
        // the wrong constant.
        return ordinal == -1 ? null : values[ordinal];
    }

    static void writeEnum(Parcel out, Enum<?> value) {
        out.writeInt(value == null ? -1 : value.ordinal());
    }
}
