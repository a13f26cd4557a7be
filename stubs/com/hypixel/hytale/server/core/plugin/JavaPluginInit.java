// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the host hands a plug-in it creates. */
public final class JavaPluginInit {
    private final Path dataDirectory;
    private final String identifier;

    public JavaPluginInit(Path dataDirectory, String identifier) {
        this.dataDirectory = dataDirectory;
        this.identifier = identifier;
    }

    Path getDataDirectory() {
        return dataDirectory;
    }

    String getIdentifier() {
        return identifier;
    }
}
