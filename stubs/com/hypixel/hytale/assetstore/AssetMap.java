// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.assetstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded assets by id. */
public final class AssetMap<K, T> {
    private final Map<K, T> assets = new ConcurrentHashMap<>();

    public T getAsset(K id) {
        return assets.get(id);
    }

    public void put(K id, T asset) {
        assets.put(id, asset);
    }
}
