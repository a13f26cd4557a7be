// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Turns a typed word into a value. */
@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String input);
}
