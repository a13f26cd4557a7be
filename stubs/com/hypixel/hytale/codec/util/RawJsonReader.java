// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.codec.util;

import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.plugin.PluginLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class RawJsonReader {
    private RawJsonReader() {
    }

    /** Throws when the file is not JSON or a validator refuses a value. */
    public static <T> T readSync(Path path, Codec<T> codec, PluginLogger logger) throws IOException {
        return codec.decode(JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)));
    }
}
