// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.assetstore;

public final class AssetUpdateQuery {
    public static final AssetUpdateQuery DEFAULT_NO_REBUILD = new AssetUpdateQuery();

    private AssetUpdateQuery() {
    }
}
