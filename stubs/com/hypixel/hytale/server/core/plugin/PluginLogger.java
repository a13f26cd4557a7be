// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.plugin;

import java.util.logging.Level;

/** Prints level, message and cause to standard error. */
public final class PluginLogger {
    private final String name;

    PluginLogger(String name) {
        this.name = name;
    }

    public Entry at(Level level) {
        return new Entry(level);
    }

    public final class Entry {
        private final Level level;
        private Throwable cause;

        private Entry(Level level) {
            this.level = level;
        }

        public Entry withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) {
            System.err.println(level + " [" + name + "] " + message + (cause == null ? "" : System.lineSeparator() + "  caused by: " + cause));
        }
    }
}
