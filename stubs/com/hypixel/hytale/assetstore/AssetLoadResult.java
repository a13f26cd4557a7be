// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.assetstore;

public final class AssetLoadResult<K, T> {
    private final boolean failed;

    AssetLoadResult(boolean failed) {
        this.failed = failed;
    }

    public boolean hasFailed() {
        return failed;
    }
}
