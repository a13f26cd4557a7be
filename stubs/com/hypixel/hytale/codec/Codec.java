// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.function.Function;

/** Turns a JSON value into a T and back. */
public interface Codec<T> {
    Codec<Integer> INTEGER = of(JsonElement::getAsInt, JsonPrimitive::new);
    Codec<Boolean> BOOLEAN = of(JsonElement::getAsBoolean, JsonPrimitive::new);
    Codec<Float> FLOAT = of(JsonElement::getAsFloat, JsonPrimitive::new);
    Codec<String> STRING = of(JsonElement::getAsString, JsonPrimitive::new);
    Codec<String[]> STRING_ARRAY = new ArrayCodec<>(STRING, String[]::new);

    T decode(JsonElement json);

    JsonElement encode(T value);

    static <T> Codec<T> of(Function<JsonElement, T> decoder, Function<T, JsonElement> encoder) {
        return new Codec<>() {
            @Override
            public T decode(JsonElement json) {
                return decoder.apply(json);
            }

            @Override
            public JsonElement encode(T value) {
                return encoder.apply(value);
            }
        };
    }
}
