// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.codec.TypedCodec;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final PluginLogger logger;
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new PluginLogger(init.getIdentifier());
    }

    protected void setup() {
    }

    public PluginLogger getLogger() {
        return logger;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public <T> TypedCodec<T> getCodecRegistry(TypedCodec<T> codec) {
        return codec;
    }

    public CommandManager getCommandRegistry() {
        return CommandManager.get();
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    /** Prints "Group:Name" from the manifest. */
    public String getIdentifier() {
        return init.getIdentifier();
    }

    /**
     * The host's part: creates the Main class that manifest.json on the class path names, with
     * the data folder mods/Group_Name under the server folder, calls setup(), then loads assets.
     */
    public static JavaPlugin load(Path serverFolder) throws Exception {
        JsonObject manifest;
        try (Reader reader = new InputStreamReader(
                JavaPlugin.class.getClassLoader().getResourceAsStream("manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String group = manifest.get("Group").getAsString();
        String name = manifest.get("Name").getAsString();
        JavaPluginInit init = new JavaPluginInit(serverFolder.resolve("mods").resolve(group + "_" + name), group + ":" + name);
        AssetRegistry.HAS_INIT = false;
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(init);
        // Only setup() runs here before assets load, whereas the server's plug-in lifecycle goes
        // on to call start() after setup, which this stub neither declares nor calls.
        plugin.setup();
        AssetRegistry.HAS_INIT = true;
        plugin.getEventRegistry().dispatch(new LoadAssetEvent());
        return plugin;
    }
}
