// Plain stand-in for the Hytale server, not the server itself: the example host that runs the plug-in here.
package com.hypixel.hytale.standin;

import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads the plug-in that manifest.json names, builds a one-chunk world, puts the players given in
 * it, each with 3 ropes in hotbar slot 0, and takes console lines:
 * "NAME use" (the player right-clicks the held item), "NAME /command args" (the player types a
 * command) and "/command args" (the console types it). After each line it reports what each player
 * and the console were sent, each particle effect, and each player's position and rope count.
 */
public final class StandInServer implements AutoCloseable {
    private static final int HOTBAR_SLOTS = 9;
    private static final ArrayCodec<Interaction> STEPS = new ArrayCodec<>(Interaction.CODEC, Interaction[]::new);
    private final Map<String, String> lang = loadLang();
    private final World world = new World();
    private final Queue<String> report = new ConcurrentLinkedQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String id, boolean whenUnset) {
            return true;
        }

        @Override
        public void sendMessage(Message message) {
            report.add("console <- " + message.format(lang::get));
        }
    };

    /** players: "NAME:X,Y,Z[:Adventure|Creative[:PERMISSION,...]]". */
    public StandInServer(Path serverFolder, List<String> players) throws Exception {
        Interaction.CODEC.register("Simple", SimpleInteraction.class, SimpleInteraction.CODEC)
                .register("Serial", Serial.class, Serial.CODEC)
                .register("Charging", Charging.class, Charging.CODEC);
        JavaPlugin.load(serverFolder);
        buildWorld();
        players.forEach(this::join);
    }

    /** args: SERVER_FOLDER then the players; console lines come from standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args[0]), List.of(args).subList(1, args.length));
        System.out.print(server.handle(""));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.println("> " + line);
            System.out.print(server.handle(line));
        }
        server.close();
    }

    /** Ends the server: its world and every registered command are gone. */
    @Override
    public void close() {
        World.getWorlds().remove(world);
        CommandManager.get().clear();
    }

    /** Runs one console line and returns the report. */
    public String handle(String line) {
        String[] words = line.trim().split("\\s+", 2);
        PlayerRef player = world.getPlayerRefs().stream().filter(ref -> ref.getUsername().equals(words[0])).findFirst().orElse(null);
        if (words[0].startsWith("/")) {
            CommandManager.get().dispatch(console, line.trim().substring(1));
        } else if (player != null && words.length == 2 && words[1].startsWith("/")) {
            CommandManager.get().dispatch(player, words[1].substring(1));
        } else if (player != null && words.length == 2 && words[1].equals("use")) {
            onWorldThread(() -> use(player));
        } else if (!words[0].isEmpty()) {
            report.add("unknown line: " + line);
        }
        onWorldThread(this::applyTeleports);
        return report();
    }

    private void buildWorld() {
        ChunkStore chunks = world.getChunkStore();
        chunks.loadChunk(0, 0, 8);
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                for (int y = 0; y < 64; y++) {
                    boolean open = (y >= 20 && y <= 23) || (x >= 16 && y >= 60);
                    if (!open) {
                        chunks.setBlock(x, y, z, BlockType.ROCK_ID);
                    } else if (x >= 16) {
                        chunks.setFluid(x, y, z, 8);
                    }
                }
            }
        }
    }

    private void join(String spec) {
        String[] parts = spec.split(":");
        String[] position = parts[1].split(",");
        Store<EntityStore> store = world.getEntityStore();
        Ref<EntityStore> ref = store.addEntity();
        ItemContainer hotbar = new ItemContainer(HOTBAR_SLOTS);
        hotbar.setItemStack((short) 0, new ItemStack("EscapeRope", 3));
        PlayerRef playerRef = new PlayerRef(parts[0], ref, parts.length > 3 ? Set.of(parts[3].split(",")) : Set.of());
        store.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(
                Double.parseDouble(position[0]), Double.parseDouble(position[1]), Double.parseDouble(position[2])), new Vector3f(0, 0, 0)));
        store.addComponent(ref, Player.getComponentType(), new Player(parts.length > 2 ? GameMode.valueOf(parts[2]) : GameMode.Adventure, hotbar));
        store.addComponent(ref, PlayerRef.getComponentType(), playerRef);
        world.getPlayerRefs().add(playerRef);
    }

    /** Runs the held item's Secondary root interaction, as it was loaded into the asset store. */
    private void use(PlayerRef player) {
        Store<EntityStore> store = world.getEntityStore();
        ItemContainer hotbar = store.getComponent(player.getReference(), Player.getComponentType()).getHotbar();
        // Only hotbar slot 0 is read, whatever slot the player has selected, whereas the server
        // uses the item in the active slot; the rope count in the report still sums all nine
        // slots.
        ItemStack held = hotbar.getItemStack((short) 0);
        Item item = ItemStack.isEmpty(held) ? null : Item.getAssetMap().getAsset(held.getItemId());
        JsonElement rootId = item == null || !item.getData().has("Interactions") ? null
                : item.getData().getAsJsonObject("Interactions").get("Secondary");
        RootInteraction root = rootId == null ? null : RootInteraction.getAssetStore().getAssetMap().getAsset(rootId.getAsString());
        if (root == null) {
            report.add(player.getUsername() + " holds nothing to use");
            return;
        }
        CommandBuffer<EntityStore> commandBuffer = new CommandBuffer<>(store);
        root.run(InteractionType.Secondary, new InteractionContext(commandBuffer, player.getReference(), hotbar, (byte) 0));
        commandBuffer.apply();
    }

    private void applyTeleports() {
        Store<EntityStore> store = world.getEntityStore();
        for (PlayerRef player : world.getPlayerRefs()) {
            Teleport teleport = store.removeComponent(player.getReference(), Teleport.getComponentType());
            if (teleport != null) {
                Vector3d position = store.getComponent(player.getReference(), TransformComponent.getComponentType()).getPosition();
                // Only the position is copied, and any rotation passed to Teleport is lost,
                // whereas a teleport on the server also sets the entity's rotation.
                position.x = teleport.getPosition().x;
                position.y = teleport.getPosition().y;
                position.z = teleport.getPosition().z;
            }
        }
    }

    private String report() {
        StringBuilder out = new StringBuilder();
        for (String line = report.poll(); line != null; line = report.poll()) {
            out.append(line).append('\n');
        }
        for (PlayerRef player : world.getPlayerRefs()) {
            for (Message message = player.getReceived().poll(); message != null; message = player.getReceived().poll()) {
                out.append(player.getUsername()).append(" <- ").append(message.format(lang::get)).append('\n');
            }
        }
        for (String effect = ParticleUtil.SHOWN.poll(); effect != null; effect = ParticleUtil.SHOWN.poll()) {
            out.append(effect).append('\n');
        }
        Store<EntityStore> store = world.getEntityStore();
        for (PlayerRef player : world.getPlayerRefs()) {
            Vector3d position = store.getComponent(player.getReference(), TransformComponent.getComponentType()).getPosition();
            ItemContainer hotbar = store.getComponent(player.getReference(), Player.getComponentType()).getHotbar();
            int ropes = 0;
            for (short slot = 0; slot < HOTBAR_SLOTS; slot++) {
                ItemStack stack = hotbar.getItemStack(slot);
                ropes += stack != null && stack.getItemId().equals("EscapeRope") ? stack.getQuantity() : 0;
            }
            out.append(player.getUsername()).append(" at ").append(position.x).append(", ").append(position.y).append(", ")
                    .append(position.z).append(", ropes ").append(ropes).append('\n');
        }
        return out.toString();
    }

    private void onWorldThread(Runnable task) {
        CompletableFuture.runAsync(task, world).join();
    }

    /** The plug-in's server.lang, by full key ("server." + the key in the file). */
    private static Map<String, String> loadLang() {
        Map<String, String> lang = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(StandInServer.class.getClassLoader()
                .getResourceAsStream("Server/Languages/en-US/server.lang"), StandardCharsets.UTF_8))) {
            reader.lines().filter(line -> line.contains("=")).forEach(line -> lang.put(
                    "server." + line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim()));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return lang;
    }

    /** The host's "Serial" step: its Interactions in order. */
    static final class Serial extends Interaction {
        static final BuilderCodec<Serial> CODEC = BuilderCodec.builder(Serial.class, Serial::new)
                .append(new KeyedCodec<>("Interactions", STEPS), (serial, steps) -> serial.steps = steps, serial -> serial.steps)
                .add()
                .build();
        private Interaction[] steps = new Interaction[0];

        @Override
        public void run(InteractionType type, InteractionContext context) {
            Interaction.runInOrder(steps, type, context);
        }
    }

    /** The host's "Charging" step: charged in full, it goes on to the Next entry of the longest time. */
    static final class Charging extends Interaction {
        private static final Codec<TreeMap<Float, Interaction>> NEXT = Codec.of(json -> {
            TreeMap<Float, Interaction> next = new TreeMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> next.put(Float.parseFloat(entry.getKey()), Interaction.CODEC.decode(entry.getValue())));
            return next;
        }, next -> {
            throw new UnsupportedOperationException("Charging steps are only read.");
        });
        static final BuilderCodec<Charging> CODEC = BuilderCodec.builder(Charging.class, Charging::new)
                .append(new KeyedCodec<>("Next", NEXT), (charging, next) -> charging.next = next, charging -> charging.next)
                .add()
                .append(new KeyedCodec<>("Failed", Interaction.CODEC), (charging, failed) -> charging.failed = failed, charging -> charging.failed)
                .add()
                .build();
        private TreeMap<Float, Interaction> next = new TreeMap<>();
        /** Decoded so that its Type is checked; nothing damages the player here. */
        private Interaction failed;

        @Override
        public void run(InteractionType type, InteractionContext context) {
            if (!next.isEmpty()) {
                // The Next entry with the longest charge time runs at once and failed never runs,
                // whereas the server's charging step waits while the input is held and picks Next
                // by the time reached.
                next.lastEntry().getValue().run(type, context);
            }
        }
    }
}
