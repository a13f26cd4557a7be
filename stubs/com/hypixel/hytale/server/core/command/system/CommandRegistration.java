// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system;

public final class CommandRegistration {
    private final Runnable release;
    private volatile boolean registered = true;

    CommandRegistration(Runnable release) {
        this.release = release;
    }

    public boolean isRegistered() {
        return registered;
    }

    /** Frees the command's name and aliases. */
    public synchronized void unregister() {
        if (registered) {
            registered = false;
            release.run();
        }
    }
}
