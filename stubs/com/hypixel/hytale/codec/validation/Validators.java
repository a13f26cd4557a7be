// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec.validation;

import java.util.Objects;

public final class Validators {
    private Validators() {
    }

    public static <T> Validator<T> equal(T expected) {
        return value -> check(Objects.equals(value, expected), "must be " + expected + ", was " + value);
    }

    public static <T extends Comparable<T>> Validator<T> greaterThanOrEqual(T minimum) {
        return value -> check(value.compareTo(minimum) >= 0, "must be at least " + minimum + ", was " + value);
    }

    public static Validator<String> nonEmptyString() {
        return value -> check(!value.isEmpty(), "must not be empty");
    }

    private static void check(boolean valid, String message) {
        if (!valid) {
            throw new IllegalArgumentException(message);
        }
    }
}
