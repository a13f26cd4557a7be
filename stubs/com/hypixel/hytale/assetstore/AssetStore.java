// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.assetstore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/**
 * Loads JSON asset files into its map; the asset id is the file name without ".json". A file that
 * can't be read or decoded is left out and the load reports failure.
 */
public final class AssetStore<T> {
    private final AssetMap<String, T> assetMap = new AssetMap<>();
    private final BiFunction<String, JsonObject, T> decoder;

    public AssetStore(BiFunction<String, JsonObject, T> decoder) {
        this.decoder = decoder;
    }

    public AssetMap<String, T> getAssetMap() {
        return assetMap;
    }

    public AssetLoadResult<String, T> loadAssetsFromPaths(String packKey, List<Path> paths, AssetUpdateQuery query) {
        boolean failed = false;
        for (Path path : paths) {
            String id = path.getFileName().toString().replaceFirst("\\.json$", "");
            try {
                JsonObject json = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
                assetMap.put(id, decoder.apply(id, json));
            } catch (Exception exception) {
                System.err.println("WARNING [" + packKey + "] Failed to load asset " + path + ": " + exception);
                failed = true;
            }
        }
        return new AssetLoadResult<>(failed);
    }

    public AssetLoadResult<String, T> loadAssetsFromDirectory(String packKey, Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return loadAssetsFromPaths(packKey, files.filter(path -> path.toString().endsWith(".json")).sorted().toList(),
                    AssetUpdateQuery.DEFAULT_NO_REBUILD);
        }
    }
}
