// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetStore;

import java.util.List;

/** An item asset, kept as the JSON it was loaded from. */
public final class Item {
    private static final AssetStore<Item> ASSET_STORE = new AssetStore<>((id, json) -> new Item(json));

    static {
        for (String vanillaId : List.of("Ingredient_Fibre", "Ingredient_Hide_Light", "Ingredient_Life_Essence")) {
            ASSET_STORE.getAssetMap().put(vanillaId, new Item(new JsonObject()));
        }
    }

    private final JsonObject data;

    private Item(JsonObject data) {
        this.data = data;
    }

    public static AssetStore<Item> getAssetStore() {
        return ASSET_STORE;
    }

    public static AssetMap<String, Item> getAssetMap() {
        return ASSET_STORE.getAssetMap();
    }

    public JsonObject getData() {
        return data;
    }
}
