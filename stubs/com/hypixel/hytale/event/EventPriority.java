// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.event;

/** Listeners run in this order. */
public enum EventPriority {
    LATE
}
