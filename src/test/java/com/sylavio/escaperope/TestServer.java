/*
 * Helpers that share one static StandInServer. start closes the previous host and opens a new one
 * over the same folder, so config.json and generated assets written by an earlier start are still
 * there for the next. Tests inspect the config, the asset files and the captured standard error.
 */
package com.sylavio.escaperope;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Starts the stand-in host on a server folder, as the README's start command does. */
final class TestServer {
    /**
     * Lets logOf take a lambda that throws checked exceptions.
     */
    interface Action {
        void run() throws Exception;
    }

    private static StandInServer current;

    private TestServer() {
    }

    static Path dataFolder(Path serverFolder) {
        return serverFolder.resolve("mods/Sylavio_EscapeRope");
    }

    static void writeConfig(Path serverFolder, String json) throws Exception {
        Files.createDirectories(dataFolder(serverFolder));
        Files.writeString(dataFolder(serverFolder).resolve("config.json"), json);
    }

    /** Ends the server that ran before, then starts one. */
    static StandInServer start(Path serverFolder, String configJson, String... players) throws Exception {
        stop();
        // Null keeps whatever config.json is already in the folder, so the plugin reads or writes
        // that one.
        if (configJson != null) {
            writeConfig(serverFolder, configJson);
        }
        current = new StandInServer(serverFolder, List.of(players));
        return current;
    }

    static void stop() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    static JsonObject readJson(Path serverFolder, String relativePath) throws Exception {
        return JsonParser.parseString(Files.readString(dataFolder(serverFolder).resolve(relativePath))).getAsJsonObject();
    }

    /** What the action logs to standard error. */
    static String logOf(Action action) throws Exception {
        PrintStream previous = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each println land in the buffer at once.
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            // This is restored in finally, so a failing action does not leave System.err
            // redirected for later tests.
            System.setErr(previous);
        }
        return log.toString();
    }
}
