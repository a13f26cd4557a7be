// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.asset;

/** Fired by the host once it has loaded the assets. */
public final class LoadAssetEvent {
}
