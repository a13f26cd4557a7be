// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.assetstore;

public final class AssetRegistry {
    /** Set by the host once the assets have loaded. */
    public static volatile boolean HAS_INIT = false;

    private AssetRegistry() {
    }
}
