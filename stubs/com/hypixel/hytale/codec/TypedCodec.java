// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Decodes an object through the codec registered for its "Type" field. */
public final class TypedCodec<T> implements Codec<T> {
    private final Map<String, Codec<? extends T>> codecs = new ConcurrentHashMap<>();

    public TypedCodec<T> register(String id, Class<? extends T> type, Codec<? extends T> codec) {
        codecs.put(id, codec);
        return this;
    }

    @Override
    public T decode(JsonElement json) {
        String id = json.getAsJsonObject().get("Type").getAsString();
        Codec<? extends T> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Unknown Type: " + id);
        }
        return codec.decode(json);
    }

    @Override
    public JsonElement encode(T value) {
        throw new UnsupportedOperationException("Typed values are only read.");
    }
}
