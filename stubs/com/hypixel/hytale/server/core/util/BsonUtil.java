// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.util;

import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.plugin.PluginLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BsonUtil {
    private BsonUtil() {
    }

    /** Writes the value as pretty JSON, creating the parent folders. */
    public static <T> void writeSync(Path path, Codec<T> codec, T value, PluginLogger logger) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(codec.encode(value));
        Files.writeString(path, json, StandardCharsets.UTF_8);
    }
}
