// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec.codecs.array;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.IntFunction;

/** A JSON array, each entry through the element codec. */
public final class ArrayCodec<T> implements Codec<T[]> {
    private final Codec<T> elementCodec;
    private final IntFunction<T[]> arrayFactory;

    public ArrayCodec(Codec<T> elementCodec, IntFunction<T[]> arrayFactory) {
        this.elementCodec = elementCodec;
        this.arrayFactory = arrayFactory;
    }

    public static <T> ArrayCodec<T> ofBuilderCodec(BuilderCodec<T> codec, IntFunction<T[]> arrayFactory) {
        return new ArrayCodec<>(codec, arrayFactory);
    }

    @Override
    public T[] decode(JsonElement json) {
        JsonArray array = json.getAsJsonArray();
        T[] values = arrayFactory.apply(array.size());
        for (int index = 0; index < values.length; index++) {
            JsonElement element = array.get(index);
            values[index] = element.isJsonNull() ? null : elementCodec.decode(element);
        }
        return values;
    }

    @Override
    public JsonElement encode(T[] values) {
        JsonArray array = new JsonArray();
        for (T value : values) {
            array.add(value == null ? JsonNull.INSTANCE : elementCodec.encode(value));
        }
        return array;
    }
}
