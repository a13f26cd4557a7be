// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.component;

/** Identifies one kind of component in a store of S. */
public final class ComponentType<S, T> {
}
