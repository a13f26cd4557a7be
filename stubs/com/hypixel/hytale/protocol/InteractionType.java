// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Secondary
}
