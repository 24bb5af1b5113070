/*
 * Bodies serialized by Retrofit's GsonConverter are re-labelled with the JSON:API media type. The
 * bytes, the length and the file name still come unchanged from the output the superclass builds.
 * The charset passed to the constructor is used both for encoding and in the advertised content
 * type.
 */
package com.allatro.api.v1.json;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;

import retrofit.converter.GsonConverter;
import retrofit.mime.TypedOutput;

public class JsonApiGsonConverter extends GsonConverter {
    /**
     * Kept here because the media type string built in toBody needs it; the superclass is given
     * the same value.
     */
    private String charset;

    public JsonApiGsonConverter(Gson gson) {
        this(gson, "UTF-8");
    }

    public JsonApiGsonConverter(Gson gson, String charset) {
        super(gson, charset);
        this.charset = charset;
    }

    @Override
    public TypedOutput toBody(Object object) {
        return new JsonApiTypedOutput(super.toBody(object), charset);
    }

    private static class JsonApiTypedOutput implements TypedOutput {
        private final TypedOutput core;
        private final String mimeType;

        JsonApiTypedOutput(TypedOutput core, String charset) {
            this.core = core;
            this.mimeType = "application/vnd.api+json; charset=" + charset;
        }

        @Override public String fileName() {
            return core.fileName();
        }

        @Override public String mimeType() {
            return mimeType;
        }

        @Override public long length() {
            return core.length();
        }

        @Override public void writeTo(OutputStream outputStream) throws IOException {
            core.writeTo(outputStream);
        }
    }
}
