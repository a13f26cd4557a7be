// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec.validation;

/** Throws IllegalArgumentException for a value it refuses. */
@FunctionalInterface
public interface Validator<T> {
    void accept(T value);
}
