// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec;

/** A codec bound to the key of an object field. */
public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }
}
