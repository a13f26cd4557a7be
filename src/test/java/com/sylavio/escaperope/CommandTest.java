/*
 * Drives the plugin's escape command through a StandInServer built by TestServer. Each start
 * writes a config JSON and places players given as a name, a position and, for some, a game mode
 * and permission nodes. handle takes a line that starts with a player name, or a bare line for the
 * console, and returns the transcript the assertions search. The tests cover permission checks,
 * lifting another player, reload putting an edited config in force, failed reloads keeping the old
 * one, a command name already taken and rollback after a rejected asset file.
 */
package com.sylavio.escaperope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * Commands are off unless this is in the config: with "{}" the last check of the first test
     * expects /es to be unknown.
     */
    private static final String ENABLED = "{\"Commands\": {\"Enabled\": true}}";
    private static final String LIFTED = "<- [Escape Rope] You climbed out to the surface.";

    @TempDir
    Path server;

    @Test
    void escapeCommandLiftsThePlayerBehindItsPermission() throws Exception {
        StandInServer host = TestServer.start(server, ENABLED, "Alice:8.5,20,8.5:Adventure:escaperope.use", "Bob:9.5,20,9.5");

        assertTrue(host.handle("Bob /es").contains("Bob <- server.commands.errors.permission"));
        String out = host.handle("Alice /es");
        // A lift by command leaves the rope count at 3, whereas using the item in RopeUseTest
        // drops it to 2.
        assertTrue(out.contains("Alice " + LIFTED) && out.contains("Alice at 8.5, 64.0, 8.5, ropes 3"), out);

        // This flag lets a player with no permission node use the command, here by its full name.
        host = TestServer.start(server, "{\"Commands\": {\"Enabled\": true}, \"EscapeCommandAllowedForEveryone\": true}", "Bob:9.5,20,9.5");
        out = host.handle("Bob /escaperope");
        assertTrue(out.contains("Bob " + LIFTED) && out.contains("Bob at 9.5, 64.0, 9.5"), out);

        host = TestServer.start(server, "{}", "Alice:8.5,20,8.5:Adventure:escaperope.use");
        assertTrue(host.handle("Alice /es").contains("Alice <- Unknown command: /es"));
    }

    @Test
    void escapeOtherLiftsTheNamedPlayerAndTellsTheSender() throws Exception {
        // The sender stands at y 64 and holds only the node for acting on others, while both
        // targets start at y 20.
        StandInServer host = TestServer.start(server, ENABLED,
                "Alice:8.5,64,8.5:Adventure:escaperope.other", "Bob:8.5,20,8.5", "Carol:9.5,20,9.5");

        String out = host.handle("Alice /es Bob");
        assertTrue(out.contains("Alice <- [Escape Rope] Bob climbed out to the surface.") && out.contains("Bob " + LIFTED), out);
        assertTrue(out.contains("Bob at 8.5, 64.0, 8.5"), out);

        out = host.handle("/es Carol");
        assertTrue(out.contains("console <- [Escape Rope] Carol climbed out to the surface."), out);

        // The first call already lifted this target to y 64, so this second one is refused: the
        // target hears why, and the console hears that the lift failed.
        out = host.handle("/es Bob");
        assertTrue(out.contains("Bob <- [Escape Rope] You are not in a cave."), out);
        assertTrue(out.contains("console <- [Escape Rope] Bob could not be lifted out."), out);

        assertTrue(host.handle("/es Nobody").contains("console <- [Escape Rope] server.commands.errors.playerNotInWorld"));
        assertTrue(host.handle("Carol /es Bob").contains("Carol <- server.commands.errors.permission"));
    }

    @Test
    void reloadPutsTheEditedConfigInForce() throws Exception {
        StandInServer host = TestServer.start(server, ENABLED, "Alice:8.5,20,8.5:Adventure:escaperope.use,escaperope.reload");
        // The file changes on disk only, and the old values stay in force until the reload below.
        TestServer.writeConfig(server, "{\"CastTimeSeconds\": 2.5, \"Item\": {\"MaxStack\": 4}, \"Commands\": {\"Enabled\": true, \"SelfCommandName\": \"rope\"}}");

        assertTrue(host.handle("Alice /es reload").contains("Alice <- [Escape Rope] EscapeRope config reloaded."));
        assertEquals(2.5F, EscapeRopePlugin.get().getConfigData().getCastTimeSeconds());
        assertEquals(4, Item.getAssetMap().getAsset("EscapeRope").getData().get("MaxStack").getAsInt());
        // The generated root interaction keys its next step by the formatted cast time, so 2.5
        // must appear as "2.5".
        assertTrue(Files.readString(TestServer.dataFolder(server).resolve(
                "asset-overrides/Server/Item/RootInteractions/Root_Secondary_EscapeRope.json")).contains("\"2.5\""));
        // Renaming the command to rope unregisters /es, so the old name stops resolving.
        assertTrue(host.handle("Alice /es").contains("Unknown command: /es"));
        assertTrue(host.handle("Alice /rope").contains("Alice " + LIFTED));
    }

    @Test
    void failedReloadKeepsThePreviousConfig() throws Exception {
        StandInServer host = TestServer.start(server, ENABLED);
        // An unsupported ConfigVersion and a recipe naming an unknown item must both fail, leaving
        // the default 5.0 cast time and the recipe override off.
        for (String bad : new String[] {"{\"ConfigVersion\": 2}",
                "{\"Commands\": {\"Enabled\": true}, \"RecipeOverride\": {\"Enabled\": true, \"Input\": [{\"ItemId\": \"Nope\", \"Quantity\": 1}]}}"}) {
            TestServer.writeConfig(server, bad);
            assertTrue(host.handle("/es reload").contains("console <- [Escape Rope] EscapeRope config reload failed"));
            assertEquals(5.0F, EscapeRopePlugin.get().getConfigData().getCastTimeSeconds());
            assertTrue(!EscapeRopePlugin.get().getConfigData().getRecipeOverride().isEnabled());
        }
    }

    @Test
    void nameHeldByAnotherCommandKeepsThePluginCommandOut() throws Exception {
        // Stopping first lets the other escaperope command register before the plugin starts, so
        // none of the plugin's names get in, as the null for es shows.
        TestServer.stop();
        CommandManager.get().registerCommand(new OtherCommand("escaperope"));
        String log = TestServer.logOf(() -> TestServer.start(server, ENABLED));
        assertTrue(log.contains("WARNING") && log.contains("a command name or alias is already in use"), log);
        assertEquals(null, CommandManager.get().resolveCommand("es"));

        StandInServer host = TestServer.start(server, ENABLED);
        CommandManager.get().registerCommand(new OtherCommand("rope"));
        TestServer.writeConfig(server, "{\"Commands\": {\"Enabled\": true, \"SelfCommandName\": \"rope\"}}");
        // Here the clash comes at reload, when the new name rope is already held: the plugin keeps
        // its old command, and the other command still answers /rope.
        log = TestServer.logOf(() -> assertTrue(host.handle("/es reload").contains("config reload failed")));
        assertTrue(log.contains("a command name or alias is already in use"), log);
        assertTrue(host.handle("/escaperope reload").contains("config reload failed"));
        assertTrue(host.handle("/rope").contains("console <- other rope"));
    }

    @Test
    void rejectedAssetRollsTheReloadBack() throws Exception {
        StandInServer host = TestServer.start(server, ENABLED);
        // An unparsable JSON file in the root interactions folder makes the reload's asset load
        // fail.
        Files.writeString(TestServer.dataFolder(server).resolve("asset-overrides/Server/Item/RootInteractions/Broken.json"), "{");
        TestServer.writeConfig(server, "{\"Item\": {\"MaxStack\": 4}, \"Commands\": {\"Enabled\": true, \"SelfCommandName\": \"rope\"}}");

        assertTrue(host.handle("/es reload").contains("config reload failed"));
        // The rollback restores the old command names, config and item asset, so MaxStack stays at
        // 1 despite the 4 in the file.
        assertEquals(null, CommandManager.get().resolveCommand("rope"));
        assertTrue(CommandManager.get().resolveCommand("es") != null);
        assertEquals(1, EscapeRopePlugin.get().getConfigData().getItem().getMaxStack());
        assertEquals(1, Item.getAssetMap().getAsset("EscapeRope").getData().get("MaxStack").getAsInt());
    }

    /**
     * Replies with its own name, so a test can tell which command answered.
     */
    private static final class OtherCommand extends CommandBase {
        private final String name;

        OtherCommand(String name) {
            super(name, "other");
            this.name = name;
        }

        @Override
        protected void executeSync(CommandContext context) {
            context.sendMessage(Message.raw("other " + name));
        }
    }
}
