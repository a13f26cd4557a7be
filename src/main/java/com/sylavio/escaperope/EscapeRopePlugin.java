/*
 * Builds and keeps in step a server-side escape item from a JSON config in the plugin's data
 * directory. setup loads that file, rewrites legacy and lower-case keys, validates it, writes it
 * back, and then generates two assets from it: an item definition built from a bundled template,
 * and a root interaction chain. Both are written under asset-overrides and loaded into the asset
 * stores. It also registers two interaction codecs, a LATE LoadAssetEvent listener that re-applies
 * both assets, and the player command the config describes. A reload subcommand repeats the load,
 * swaps the command registration and re-applies the assets, rolling back to the previous config if
 * any step fails. activeConfig is the state shared by the commands and the listener, and reload
 * replaces it only after every step has succeeded.
 */
package com.sylavio.escaperope;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetLoadResult;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetUpdateQuery;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandRegistration;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Plugin entry point. It owns the live config, the current command registration and the generated
 * asset files, and its methods are called from setup, from the asset-load listener and from the
 * reload command.
 */
public class EscapeRopePlugin extends JavaPlugin {
    /**
     * Compared case-sensitively by isEscapeRopeItemId.
     */
    public static final String ESCAPE_ROPE_ITEM_ID = "EscapeRope";

    /**
     * Classpath resource that loadItemTemplate reads as the starting point for every generated
     * item definition.
     */
    private static final String ESCAPE_ROPE_ITEM_RESOURCE = "Server/Item/Items/EscapeRope.json";
    /**
     * Resolved against the data directory. applyItemOverride overwrites this file on each call
     * before loading it into the Item asset store.
     */
    private static final String ESCAPE_ROPE_ITEM_OVERRIDE_PATH = "asset-overrides/Server/Item/Items/EscapeRope.json";
    /**
     * Written as OutputQuantity into every generated recipe whatever the config says.
     * migrateConfigSchema strips any OutputQuantity key left in an old config file.
     */
    private static final int DEFAULT_RECIPE_OUTPUT_QUANTITY = 1;
    /**
     * Default bench category. applyConfigToItemJson also injects it when a Workbench/Crafting
     * requirement ends up with no usable categories.
     */
    private static final String DEFAULT_WORKBENCH_TOOLS_CATEGORY = "Workbench_Tools";

    /**
     * Default permission nodes that PermissionConfig starts with. They stay in effect whenever the
     * config file leaves those keys out.
     */
    public static final String DEFAULT_PERMISSION_ESCAPE_SELF = "escaperope.use";
    public static final String DEFAULT_PERMISSION_ESCAPE_OTHER = "escaperope.other";
    public static final String DEFAULT_PERMISSION_ESCAPE_RELOAD = "escaperope.reload";
    /**
     * The config codec requires ConfigVersion to equal this value, so a file with any other
     * version fails to load and setup falls back to FALLBACK_CONFIG.
     */
    private static final int CURRENT_CONFIG_VERSION = 1;

    /**
     * Assigned in the constructor and read by get(). It stays null until the plugin has been
     * constructed.
     */
    private static EscapeRopePlugin INSTANCE;

    /**
     * Shared serializer for config, item and interaction files. Pretty printing keeps the
     * rewritten config readable, and with HTML escaping disabled, characters such as < and & are
     * written literally.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Default-constructed config. setup uses it when loading fails, and the fallback methods
     * compare against it by identity so they never retry the same object twice.
     */
    private static final EscapeRopeConfig FALLBACK_CONFIG = new EscapeRopeConfig();

    /**
     * volatile so that a replacement made by the reload command is visible to command and listener
     * code running on other threads.
     */
    private volatile EscapeRopeConfig activeConfig = FALLBACK_CONFIG;
    /**
     * These three fields describe the command that is currently registered. All are null when
     * commands are disabled or registration failed, and registeredCommandConfig is what gets
     * restored if a later registration fails.
     */
    private CommandRegistration escapeCommandRegistration;
    private EscapePlayerCommand registeredCommand;
    private EscapeRopeConfig registeredCommandConfig;

    /**
     * Records this instance for the static get() accessor.
     */
    public EscapeRopePlugin(@Nonnull JavaPluginInit init) {
        super(init);
        INSTANCE = this;
    }

    public static EscapeRopePlugin get() {
        return INSTANCE;
    }

    /**
     * Returns whichever config was last committed by setup or by a successful reload.
     */
    public EscapeRopeConfig getConfigData() {
        return activeConfig;
    }

    /**
     * The order matters here: the config is resolved first, listeners and codecs are registered
     * next, and the generated assets and command are applied last, because the interaction JSON
     * names the codec types and the command reads the active config.
     */
    @Override
    protected void setup() {
        // Starting from the fallback means any exception during loading still leaves a usable
        // default config.
        EscapeRopeConfig cfg = FALLBACK_CONFIG;
        try {
            cfg = loadAndPersistConfig();
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to load EscapeRope config, using fallback config.");
        }
        this.activeConfig = cfg;

        // The listener reads getConfigData() each time it fires instead of capturing cfg, so asset
        // reloads after a successful reload command use the newer config.
        try {
            getEventRegistry().register(EventPriority.LATE, LoadAssetEvent.class,
                    event -> {
                        EscapeRopeConfig currentConfig = getConfigData();
                        applyItemOverrideWithFallback(currentConfig);
                        applyInteractionOverrideWithFallback(currentConfig);
                    });
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to register EscapeRope asset event listener.");
        }
        // The item override is applied straight away only when AssetRegistry.HAS_INIT is set.
        // Otherwise only the LoadAssetEvent listener applies it.
        if (AssetRegistry.HAS_INIT) {
            applyItemOverrideWithFallback(cfg);
        }

        // These type names are the same strings buildRootInteractionJson writes as Type values, so
        // the generated interaction JSON decodes into these two classes.
        try {
            this.getCodecRegistry(Interaction.CODEC).register("EscapeRopeCheck",
                    EscapeRopeCheckInteraction.class, EscapeRopeCheckInteraction.CODEC);
            this.getCodecRegistry(Interaction.CODEC).register("EscapeRopeTeleport",
                    EscapeRopeInteraction.class, EscapeRopeInteraction.CODEC);
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to register EscapeRope interaction codecs.");
        }

        // Runs after the codecs are registered, because the generated root interaction refers to
        // both custom types. Unlike the item override, it is not gated on HAS_INIT.
        applyInteractionOverrideWithFallback(cfg);

        // Registered after activeConfig is set, because the command's permission check reads the
        // live config.
        reloadCommandRegistration(cfg);
    }

    /**
     * Runs in a fixed order: lower-case keys become PascalCase, legacy keys are migrated, the file
     * is decoded through the codec, the result is validated, and the file is written back. A
     * missing file yields defaults, which are then written to disk. Validation throws
     * IllegalArgumentException before the write-back, so an invalid file is never overwritten with
     * codec output.
     */
    private EscapeRopeConfig loadAndPersistConfig() throws IOException {
        normalizeConfigKeysForLoad();
        migrateConfigSchema();
        Path configPath = resolveConfigPath();
        EscapeRopeConfig loadedConfig;
        if (Files.exists(configPath)) {
            loadedConfig = RawJsonReader.readSync(configPath, EscapeRopeConfig.CODEC, getLogger());
        } else {
            loadedConfig = new EscapeRopeConfig();
        }

        validateConfig(loadedConfig);

        // The write-back puts every field, including defaults for keys the file left out, into
        // config.json in codec form.
        BsonUtil.writeSync(configPath, EscapeRopeConfig.CODEC, loadedConfig, getLogger());
        return loadedConfig;
    }

    /**
     * Replaces the registered command to match cfg and returns true when the result matches the
     * config, which includes commands being disabled. It returns false when a conflict blocks the
     * change or registration fails. In both false cases the previous command either stays
     * registered or is re-registered from previousConfig.
     */
    private boolean reloadCommandRegistration(@Nonnull EscapeRopeConfig cfg) {
        CommandRegistration previousRegistration = this.escapeCommandRegistration;
        EscapePlayerCommand previousCommand = this.registeredCommand;
        EscapeRopeConfig previousConfig = this.registeredCommandConfig;

        CommandConfig commandConfig = cfg.getCommands();
        // The conflict check runs before anything is unregistered, so a rejected config leaves the
        // old command untouched. previousCommand is passed so that names which resolve to this
        // plugin's own command do not count as conflicts.
        if (commandConfig != null && commandConfig.isEnabled()
                && hasCommandConflict(commandConfig, previousCommand)) {
            getLogger().at(Level.WARNING).log(
                    "Failed to register EscapeRope commands because a command name or alias is already in use.");
            return false;
        }

        // The old registration is removed before the new one is created, so a new command that
        // reuses the same name or aliases does not collide with it.
        if (previousRegistration != null && previousRegistration.isRegistered()) {
            previousRegistration.unregister();
        }
        this.escapeCommandRegistration = null;
        this.registeredCommand = null;
        this.registeredCommandConfig = null;

        // With commands disabled there is nothing to register. This still counts as success, and
        // the old command has already been removed.
        if (commandConfig == null || !commandConfig.isEnabled()) {
            return true;
        }

        try {
            EscapePlayerCommand command = new EscapePlayerCommand(cfg);
            CommandRegistration registration = getCommandRegistry().registerCommand(command);
            // A null registration is treated as a failure so that the catch block below restores
            // the previous command.
            if (registration == null) {
                throw new IllegalStateException("Hytale rejected the EscapeRope command registration.");
            }
            this.escapeCommandRegistration = registration;
            this.registeredCommand = command;
            this.registeredCommandConfig = cfg;
            return true;
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to register EscapeRope commands.");
            // On the very first registration previousConfig is null, so nothing is restored and no
            // command stays registered.
            restoreCommandRegistration(previousConfig);
            return false;
        }
    }

    /**
     * Returns true if the self command name or any alias already resolves to a different command.
     * If CommandManager.get() returns null, no check is possible and the method reports no
     * conflict. A null alias array is skipped.
     */
    private boolean hasCommandConflict(@Nonnull CommandConfig config,
            EscapePlayerCommand currentCommand) {
        CommandManager commandManager = CommandManager.get();
        if (commandManager == null) {
            return false;
        }
        if (isCommandNameInUse(commandManager, config.getSelfCommandName(), currentCommand)) {
            return true;
        }
        String[] aliases = config.getAliases();
        if (aliases != null) {
            for (String alias : aliases) {
                if (isCommandNameInUse(commandManager, alias, currentCommand)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Names are lower-cased before lookup. A name that resolves to currentCommand is not a
     * conflict. When currentCommand is null, which is the case on first registration, any resolved
     * command counts.
     */
    private static boolean isCommandNameInUse(@Nonnull CommandManager commandManager, String name,
            EscapePlayerCommand currentCommand) {
        return name != null
                && commandManager.resolveCommand(name.toLowerCase(Locale.ROOT)) != null
                && commandManager.resolveCommand(name.toLowerCase(Locale.ROOT)) != currentCommand;
    }

    /**
     * Rebuilds the command from the old config after a failed registration. A failure here is
     * logged at SEVERE, and the registration fields stay null because reloadCommandRegistration
     * already cleared them.
     */
    private void restoreCommandRegistration(EscapeRopeConfig cfg) {
        if (cfg == null || cfg.getCommands() == null ||
                !cfg.getCommands().isEnabled()) {
            return;
        }

        try {
            EscapePlayerCommand command = new EscapePlayerCommand(cfg);
            CommandRegistration registration = getCommandRegistry().registerCommand(command);
            if (registration == null) {
                throw new IllegalStateException(
                        "Hytale rejected the previous EscapeRope command registration.");
            }
            this.escapeCommandRegistration = registration;
            this.registeredCommand = command;
            this.registeredCommandConfig = cfg;
        } catch (Exception restoreException) {
            getLogger().at(Level.SEVERE).withCause(restoreException).log(
                    "Failed to restore previous EscapeRope commands.");
        }
    }

    /**
     * Exact, case-sensitive match. A null id returns false.
     */
    public static boolean isEscapeRopeItemId(String itemId) {
        return ESCAPE_ROPE_ITEM_ID.equals(itemId);
    }

    /**
     * Throws IllegalArgumentException through invalidConfig on the first rule that fails. The four
     * nested objects are checked for null first so the later validators can use them directly.
     * Item values are not checked here; the MaxStack bound comes from the ItemConfig codec
     * validator.
     */
    static void validateConfig(@Nonnull EscapeRopeConfig config) {
        if (config.getCommands() == null || config.getPermissions() == null
                || config.getItem() == null || config.getRecipeOverride() == null) {
            throw invalidConfig("Commands, Permissions, Item and RecipeOverride must be objects.");
        }

        validateCommandConfig(config.getCommands());
        validatePermissionConfig(config.getPermissions());
        validateRecipeConfig(config.getRecipeOverride(), config.isCraftEnabled());
    }

    /**
     * Names are checked only when commands are enabled, so a disabled section may hold any values.
     * The self name and aliases are gathered into a set in lower case. For example, name "es" with
     * aliases ["Es"] fails the uniqueness rule. An empty alias array passes, but a null one does
     * not.
     */
    private static void validateCommandConfig(@Nonnull CommandConfig config) {
        if (!config.isEnabled()) {
            return;
        }

        String commandName = config.getSelfCommandName();
        if (!isValidCommandToken(commandName)) {
            throw invalidConfig(
                    "Commands.SelfCommandName must be a non-empty command token without whitespace or a leading slash.");
        }

        Set<String> names = new HashSet<>();
        names.add(commandName.toLowerCase(Locale.ROOT));
        String[] aliases = config.getAliases();
        if (aliases == null) {
            throw invalidConfig("Commands.Aliases must be an array.");
        }
        for (String alias : aliases) {
            if (!isValidCommandToken(alias)) {
                throw invalidConfig(
                        "Every Commands.Aliases entry must be a non-empty command token without whitespace or a leading slash.");
            }
            if (!names.add(alias.toLowerCase(Locale.ROOT))) {
                throw invalidConfig("Command names and aliases must be unique, ignoring case.");
            }
        }
    }

    /**
     * Applies only when both crafting and the recipe override are enabled. Each input must be
     * non-null, have a non-blank item id after normalizeItemId, and a quantity of at least 1.
     * Bench requirements are not checked here; applyConfigToItemJson skips unusable ones instead.
     */
    private static void validateRecipeConfig(@Nonnull RecipeConfig config, boolean craftEnabled) {
        if (!craftEnabled || !config.isEnabled()) {
            return;
        }

        RecipeInput[] inputs = config.getInput();
        if (inputs == null || inputs.length == 0) {
            throw invalidConfig("An enabled RecipeOverride must contain at least one input.");
        }
        for (RecipeInput input : inputs) {
            if (input == null || isBlank(normalizeItemId(input.getItemId()))
                    || input.getQuantity() < 1) {
                throw invalidConfig(
                        "Every enabled RecipeOverride.Input entry must have a non-empty ItemId and a positive Quantity.");
            }
        }
    }

    /**
     * Each of the three permission nodes must be non-null and contain something other than
     * whitespace.
     */
    private static void validatePermissionConfig(@Nonnull PermissionConfig config) {
        if (isBlank(config.getEscapeSelf()) || isBlank(config.getEscapeOther())
                || isBlank(config.getEscapeReload())) {
            throw invalidConfig("Permissions must be non-empty.");
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw invalidConfig(...) and
     * the compiler sees that the branch ends.
     */
    private static IllegalArgumentException invalidConfig(String message) {
        return new IllegalArgumentException("Invalid EscapeRope config: " + message);
    }

    /**
     * Accepts non-blank strings with no whitespace anywhere and no leading slash. For example,
     * "es" passes, while "/es" and "es cape" both fail.
     */
    private static boolean isValidCommandToken(String value) {
        if (isBlank(value) || value.charAt(0) == '/') {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isWhitespace(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null value counts as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Root command built from one config snapshot. Its name, aliases and required permission are
     * fixed when it is constructed, so a config change only reaches them through
     * reloadCommandRegistration, which builds a new instance. It carries the reload subcommand and
     * a usage variant that takes a player argument.
     */
    private final class EscapePlayerCommand extends AbstractPlayerCommand {
        private final PermissionConfig permissions;
        private final CommandConfig commands;

        private EscapePlayerCommand(@Nonnull EscapeRopeConfig cfg) {
            super(cfg.getCommands().getSelfCommandName(), "server.escaperope.command.description");
            this.permissions = cfg.getPermissions();
            this.commands = cfg.getCommands();
            // The self permission is registered here, but the hasPermission override below can
            // grant access without it.
            this.requirePermission(this.permissions.getEscapeSelf());
            String[] aliases = this.commands.getAliases();
            if (aliases != null && aliases.length > 0) {
                this.addAliases(aliases);
            }
            this.addSubCommand(new EscapeReloadCommand(this.permissions));
            this.addUsageVariant(new EscapeOtherCommand(this.permissions));
        }

        /**
         * Reads the live config rather than the snapshot, so EscapeCommandAllowedForEveryone takes
         * effect as soon as a reload commits.
         */
        @Override
        public boolean hasPermission(@Nonnull CommandSender sender) {
            EscapeRopeConfig cfg = EscapeRopePlugin.this.getConfigData();
            if (cfg != null && cfg.isEscapeCommandAllowedForEveryone()) {
                return true;
            }
            return super.hasPermission(sender);
        }

        /**
         * Runs the permission check again with the live everyone flag as the second argument,
         * requires a Player component on the sender's entity, and then calls
         * EscapeRopeLogic.tryEscape with the live config. Exceptions are only logged, and the
         * sender gets no reply.
         */
        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                @Nonnull World world) {
            try {
                EscapeRopeConfig cfg = EscapeRopePlugin.this.getConfigData();
                // The permission node comes from the snapshot this command was built with, while
                // the everyone flag and the message prefix come from the live config.
                String permission = this.permissions.getEscapeSelf();
                if (!context.sender().hasPermission(permission,
                        cfg.isEscapeCommandAllowedForEveryone())) {
                    context.sendMessage(
                            EscapeRopePlugin.withPrefix(cfg, Message.translation("server.commands.errors.permission")
                                    .param("permission", permission)));
                    return;
                }
                Player playerComponent = store.getComponent(ref, Player.getComponentType());
                if (playerComponent == null) {
                    context.sendMessage(
                            EscapeRopePlugin.withPrefix(cfg, Message.translation("server.commands.errors.playerNotInWorld")));
                    return;
                }
                EscapeRopeLogic.tryEscape(ref, cfg);
            } catch (Exception exception) {
                EscapeRopePlugin.this.getLogger().at(Level.WARNING).withCause(exception).log(
                        "Failed to execute EscapeRope self command.");
            }
        }
    }

    /**
     * The "reload" subcommand, guarded by the EscapeReload permission node from the snapshot it
     * was built with.
     */
    private final class EscapeReloadCommand extends CommandBase {
        private EscapeReloadCommand(@Nonnull PermissionConfig permissions) {
            super("reload", "server.escaperope.command.reload.description");
            this.requirePermission(permissions.getEscapeReload());
        }

        /**
         * Steps run in this order: load and persist the file, check recipe item ids against loaded
         * items, swap the command, then apply the item and interaction assets. activeConfig
         * changes only if all of them succeed. The file on disk has already been rewritten by
         * loadAndPersistConfig even when a later step fails and the previous config stays active.
         */
        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            EscapeRopeConfig previousConfig = EscapeRopePlugin.this.getConfigData();
            try {
                EscapeRopeConfig cfg = EscapeRopePlugin.this.loadAndPersistConfig();
                // An unknown item id throws here and reaches the catch block below before any
                // command or asset has changed.
                EscapeRopePlugin.validateRuntimeRecipeReferences(cfg);
                // A false result means a name conflict or a failed registration. In either case
                // the old command is still in place or has been restored, so the reply uses the
                // current active config's prefix.
                if (!EscapeRopePlugin.this.reloadCommandRegistration(cfg)) {
                    context.sendMessage(EscapeRopePlugin.withPrefix(
                            EscapeRopePlugin.this.getConfigData(),
                            Message.translation("server.escaperope.command.reload.failed")));
                    return;
                }
                // Both results are stored before they are tested, so the interaction assets are
                // applied even when the item override failed.
                boolean itemApplied = EscapeRopePlugin.this.applyItemOverride(cfg);
                boolean interactionsApplied = EscapeRopePlugin.this.applyConfigToAssets(cfg);
                if (!itemApplied || !interactionsApplied) {
                    // Rolls back commands, item and interactions to previousConfig in the same
                    // order they were applied. The results of these rollback calls are not
                    // checked.
                    EscapeRopePlugin.this.reloadCommandRegistration(previousConfig);
                    EscapeRopePlugin.this.applyItemOverride(previousConfig);
                    EscapeRopePlugin.this.applyConfigToAssets(previousConfig);
                    context.sendMessage(
                            EscapeRopePlugin.withPrefix(previousConfig,
                                    Message.translation("server.escaperope.command.reload.failed")));
                    return;
                }
                EscapeRopePlugin.this.activeConfig = cfg;
                context.sendMessage(
                        EscapeRopePlugin.withPrefix(cfg, Message.translation("server.escaperope.command.reload.success")));
            } catch (Exception exception) {
                EscapeRopePlugin.this.getLogger().at(Level.WARNING).withCause(exception).log(
                        "Failed to reload EscapeRope config.");
                context.sendMessage(EscapeRopePlugin.withPrefix(
                        EscapeRopePlugin.this.getConfigData(),
                        Message.translation("server.escaperope.command.reload.failed")));
            }
        }
    }

    /**
     * Usage variant of the root command that takes a target player. It has a description key but
     * no name of its own, and it requires the EscapeOther permission node.
     */
    private final class EscapeOtherCommand extends CommandBase {
        /**
         * Field initializer, so the argument is declared before the constructor body runs.
         */
        private final RequiredArg<PlayerRef> playerArg = this.withRequiredArg("player",
                "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private EscapeOtherCommand(@Nonnull PermissionConfig permissions) {
            super("server.escaperope.command.other.description");
            this.requirePermission(permissions.getEscapeOther());
        }

        /**
         * Resolves the target through the argument, a valid entity ref, its store and that store's
         * world, and sends the same not-in-world message on every failed step. The component
         * lookup and the escape itself then run inside world.execute on the target's world rather
         * than on the command's thread.
         */
        @Override
        protected void executeSync(@Nonnull CommandContext context) {
            try {
                EscapeRopeConfig cfg = EscapeRopePlugin.this.getConfigData();
                PlayerRef targetPlayerRef = this.playerArg.get(context);
                if (targetPlayerRef == null) {
                    context.sendMessage(EscapeRopePlugin.withPrefix(cfg,
                            Message.translation("server.commands.errors.playerNotInWorld")));
                    return;
                }

                Ref<EntityStore> ref = targetPlayerRef.getReference();
                if (ref == null || !ref.isValid()) {
                    context.sendMessage(EscapeRopePlugin.withPrefix(cfg,
                            Message.translation("server.commands.errors.playerNotInWorld")));
                    return;
                }

                Store<EntityStore> store = ref.getStore();
                // A null store also leads to a null world, and so to the same error message.
                World world = store != null ? store.getExternalData().getWorld() : null;
                if (world == null) {
                    context.sendMessage(EscapeRopePlugin.withPrefix(cfg,
                            Message.translation("server.commands.errors.playerNotInWorld")));
                    return;
                }

                // cfg was captured before scheduling, so a reload that commits between scheduling
                // and execution does not change the config used for this escape.
                world.execute(() -> {
                    try {
                        Player playerComponent = store.getComponent(ref, Player.getComponentType());
                        if (playerComponent == null) {
                            context.sendMessage(
                                    EscapeRopePlugin.withPrefix(cfg, Message.translation("server.commands.errors.playerNotInWorld")));
                            return;
                        }

                        // The boolean from tryEscape selects the success or failure message, and
                        // both name the target player.
                        boolean success = EscapeRopeLogic.tryEscape(ref, cfg);
                        if (success) {
                            context.sendMessage(EscapeRopePlugin.withPrefix(cfg,
                                    Message.translation("server.escaperope.command.other.success").param("username",
                                            targetPlayerRef.getUsername())));
                        } else {
                            context.sendMessage(EscapeRopePlugin.withPrefix(cfg,
                                    Message.translation("server.escaperope.command.other.failed").param("username",
                                            targetPlayerRef.getUsername())));
                        }
                    } catch (Exception exception) {
                        EscapeRopePlugin.this.getLogger().at(Level.WARNING).withCause(exception).log(
                                "Failed to execute EscapeRope other command.");
                        context.sendMessage(EscapeRopePlugin.withPrefix(cfg,
                                Message.translation("server.escaperope.command.other.failed").param("username",
                                        targetPlayerRef.getUsername())));
                    }
                });
            } catch (Exception exception) {
                EscapeRopePlugin.this.getLogger().at(Level.WARNING).withCause(exception).log(
                        "Failed to schedule EscapeRope other command.");
            }
        }
    }

    /**
     * Root of config.json. The codec builds each instance through EscapeRopeConfig::new, so it
     * starts from the field defaults below, and each key name matches a PascalCase name that
     * toPascalCaseKey produces.
     */
    public static final class EscapeRopeConfig {
        /**
         * Validators require ConfigVersion to equal CURRENT_CONFIG_VERSION, LayerLimit to be at
         * least 0 and CastTimeSeconds to be at least 0.
         */
        public static final BuilderCodec<EscapeRopeConfig> CODEC = BuilderCodec
                .builder(EscapeRopeConfig.class, EscapeRopeConfig::new)
                .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, v) -> c.configVersion = v, c -> c.configVersion)
                .addValidator(Validators.equal(CURRENT_CONFIG_VERSION)).add()
                .append(new KeyedCodec<>("LayerLimitEnabled", Codec.BOOLEAN),
                        (c, v) -> c.layerLimitEnabled = v, c -> c.layerLimitEnabled)
                .add()
                .append(new KeyedCodec<>("LayerLimit", Codec.INTEGER), (c, v) -> c.layerLimit = v, c -> c.layerLimit)
                .addValidator(Validators.greaterThanOrEqual(0)).add()
                .append(new KeyedCodec<>("CastTimeSeconds", Codec.FLOAT),
                        (c, v) -> c.castTimeSeconds = v, c -> c.castTimeSeconds)
                .addValidator(Validators.greaterThanOrEqual(0.0F)).add()
                .append(new KeyedCodec<>("CancelOnDamage", Codec.BOOLEAN), (c, v) -> c.cancelOnDamage = v,
                        c -> c.cancelOnDamage)
                .add()
                .append(new KeyedCodec<>("ConsumeOnUse", Codec.BOOLEAN),
                        (c, v) -> c.consumeOnUse = v, c -> c.consumeOnUse)
                .add()
                .append(new KeyedCodec<>("EscapeCommandAllowedForEveryone", Codec.BOOLEAN),
                        (c, v) -> c.escapeCommandAllowedForEveryone = v,
                        c -> c.escapeCommandAllowedForEveryone)
                .add()
                .append(new KeyedCodec<>("MessagePrefix", Codec.STRING), (c, v) -> c.messagePrefix = v,
                        c -> c.messagePrefix)
                .add()
                .append(new KeyedCodec<>("Commands", CommandConfig.CODEC), (c, v) -> c.commands = v,
                        c -> c.commands)
                .add()
                .append(new KeyedCodec<>("Permissions", PermissionConfig.CODEC), (c, v) -> c.permissions = v,
                        c -> c.permissions)
                .add()
                .append(new KeyedCodec<>("CraftEnabled", Codec.BOOLEAN), (c, v) -> c.craftEnabled = v,
                        c -> c.craftEnabled)
                .add()
                .append(new KeyedCodec<>("Item", ItemConfig.CODEC), (c, v) -> c.item = v, c -> c.item)
                .add()
                .append(new KeyedCodec<>("RecipeOverride", RecipeConfig.CODEC), (c, v) -> c.recipeOverride = v,
                        c -> c.recipeOverride)
                .add()
                .build();

        /**
         * Defaults to the current version, so a freshly created config passes the equality
         * validator.
         */
        private int configVersion = CURRENT_CONFIG_VERSION;
        private boolean layerLimitEnabled = true;
        private int layerLimit = 115;
        /**
         * Turned by formatCastTime into the key of the Charging interaction's Next map. For
         * example, 5.0 becomes "5".
         */
        private float castTimeSeconds = 5.0F;
        /**
         * Written as FailOnDamage on the generated Charging interaction.
         */
        private boolean cancelOnDamage = true;
        /**
         * Written as ConsumeItem on the generated teleport interaction.
         */
        private boolean consumeOnUse = true;
        /**
         * When true, both hasPermission and execute let any sender run the self command.
         */
        private boolean escapeCommandAllowedForEveryone = false;
        /**
         * withPrefix prepends this text to every command reply, adding a space when it does not
         * already end in one.
         */
        private String messagePrefix = "[Escape Rope]";
        private CommandConfig commands = new CommandConfig();
        private PermissionConfig permissions = new PermissionConfig();
        /**
         * When false, applyConfigToItemJson removes the template's Recipe entirely and the recipe
         * override is ignored.
         */
        private boolean craftEnabled = true;
        private ItemConfig item = new ItemConfig();
        private RecipeConfig recipeOverride = new RecipeConfig();

        public int getConfigVersion() {
            return this.configVersion;
        }

        public boolean isLayerLimitEnabled() {
            return this.layerLimitEnabled;
        }

        public int getLayerLimit() {
            return this.layerLimit;
        }

        public float getCastTimeSeconds() {
            return this.castTimeSeconds;
        }

        public boolean isCancelOnDamage() {
            return this.cancelOnDamage;
        }

        public boolean isConsumeOnUse() {
            return this.consumeOnUse;
        }

        public boolean isEscapeCommandAllowedForEveryone() {
            return this.escapeCommandAllowedForEveryone;
        }

        public String getMessagePrefix() {
            return this.messagePrefix;
        }

        public CommandConfig getCommands() {
            return this.commands;
        }

        public PermissionConfig getPermissions() {
            return this.permissions;
        }

        public boolean isCraftEnabled() {
            return this.craftEnabled;
        }

        public ItemConfig getItem() {
            return this.item;
        }

        public RecipeConfig getRecipeOverride() {
            return this.recipeOverride;
        }
    }

    /**
     * Command settings. Commands start disabled, so nothing is registered unless the file enables
     * them. The defaults are the name "es" and the alias "escaperope".
     */
    public static final class CommandConfig {
        public static final BuilderCodec<CommandConfig> CODEC = BuilderCodec
                .builder(CommandConfig.class, CommandConfig::new)
                .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (c, v) -> c.enabled = v, c -> c.enabled).add()
                .append(new KeyedCodec<>("SelfCommandName", Codec.STRING), (c, v) -> c.selfCommandName = v,
                        c -> c.selfCommandName)
                .add()
                .append(new KeyedCodec<>("Aliases", Codec.STRING_ARRAY), (c, v) -> c.aliases = v, c -> c.aliases)
                .add()
                .build();

        private boolean enabled = false;
        private String selfCommandName = "es";
        private String[] aliases = {"escaperope"};

        public boolean isEnabled() {
            return this.enabled;
        }

        public String getSelfCommandName() {
            return this.selfCommandName;
        }

        public String[] getAliases() {
            return this.aliases;
        }
    }

    /**
     * Permission nodes for self escape, escape of another player and reload. The codec requires
     * each value to be a non-empty string, and validatePermissionConfig also rejects values that
     * are only whitespace.
     */
    public static final class PermissionConfig {
        public static final BuilderCodec<PermissionConfig> CODEC = BuilderCodec
                .builder(PermissionConfig.class, PermissionConfig::new)
                .append(new KeyedCodec<>("EscapeSelf", Codec.STRING), (c, v) -> c.escapeSelf = v, c -> c.escapeSelf)
                .addValidator(Validators.nonEmptyString()).add()
                .append(new KeyedCodec<>("EscapeOther", Codec.STRING), (c, v) -> c.escapeOther = v,
                        c -> c.escapeOther)
                .addValidator(Validators.nonEmptyString()).add()
                .append(new KeyedCodec<>("EscapeReload", Codec.STRING), (c, v) -> c.escapeReload = v,
                        c -> c.escapeReload)
                .addValidator(Validators.nonEmptyString()).add()
                .build();

        private String escapeSelf = DEFAULT_PERMISSION_ESCAPE_SELF;
        private String escapeOther = DEFAULT_PERMISSION_ESCAPE_OTHER;
        private String escapeReload = DEFAULT_PERMISSION_ESCAPE_RELOAD;

        public String getEscapeSelf() {
            return this.escapeSelf;
        }

        public String getEscapeOther() {
            return this.escapeOther;
        }

        public String getEscapeReload() {
            return this.escapeReload;
        }
    }

    /**
     * Item settings. The codec requires MaxStack to be at least 1, and applyConfigToItemJson
     * writes the value into the generated item.
     */
    public static final class ItemConfig {
        public static final BuilderCodec<ItemConfig> CODEC = BuilderCodec
                .builder(ItemConfig.class, ItemConfig::new)
                .append(new KeyedCodec<>("MaxStack", Codec.INTEGER), (c, v) -> c.maxStack = v,
                        c -> c.maxStack)
                .addValidator(Validators.greaterThanOrEqual(1)).add()
                .build();

        private int maxStack = 1;

        public int getMaxStack() {
            return this.maxStack;
        }
    }

    /**
     * Recipe override settings. The override starts disabled; in that state the template's Recipe
     * is kept as it is, unless crafting is disabled altogether.
     */
    public static final class RecipeConfig {
        public static final BuilderCodec<RecipeConfig> CODEC = BuilderCodec
                .builder(RecipeConfig.class, RecipeConfig::new)
                .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (c, v) -> c.enabled = v, c -> c.enabled)
                .add()
                .append(new KeyedCodec<>("TimeToCraftInSeconds", Codec.FLOAT),
                        (c, v) -> c.timeToCraftInSeconds = v, c -> c.timeToCraftInSeconds)
                .addValidator(Validators.greaterThanOrEqual(0.0F)).add()
                .append(new KeyedCodec<>("Input", ArrayCodec.ofBuilderCodec(RecipeInput.CODEC, RecipeInput[]::new)), (c, v) -> c.input = v, c -> c.input)
                .add()
                .append(new KeyedCodec<>("BenchRequirement", ArrayCodec.ofBuilderCodec(RecipeBenchRequirement.CODEC, RecipeBenchRequirement[]::new)),
                        (c, v) -> c.benchRequirement = v, c -> c.benchRequirement)
                .add()
                .build();

        private boolean enabled = false;
        private float timeToCraftInSeconds = 1.0F;
        /**
         * Default inputs. They are only used once Enabled is set to true, and each id must exist
         * among the loaded items to pass validateRuntimeRecipeReferences.
         */
        private RecipeInput[] input = {
                new RecipeInput("Ingredient_Fibre", 3),
                new RecipeInput("Ingredient_Hide_Light", 1),
                new RecipeInput("Ingredient_Life_Essence", 50)
        };
        /**
         * Default bench requirement. Tier 0 is never written to the item JSON, because
         * applyConfigToItemJson only emits tiers above 0.
         */
        private RecipeBenchRequirement[] benchRequirement = {new RecipeBenchRequirement("Workbench", "Crafting",
                new String[]{DEFAULT_WORKBENCH_TOOLS_CATEGORY}, 0)};

        public boolean isEnabled() {
            return this.enabled;
        }

        public float getTimeToCraftInSeconds() {
            return this.timeToCraftInSeconds;
        }

        public RecipeInput[] getInput() {
            return this.input;
        }

        public RecipeBenchRequirement[] getBenchRequirement() {
            return this.benchRequirement;
        }
    }

    /**
     * One recipe ingredient. Both constructors are private: the codec uses the no-argument one and
     * the RecipeConfig defaults use the two-argument one. The codec requires Quantity to be at
     * least 1.
     */
    public static final class RecipeInput {
        public static final BuilderCodec<RecipeInput> CODEC = BuilderCodec
                .builder(RecipeInput.class, RecipeInput::new)
                .append(new KeyedCodec<>("ItemId", Codec.STRING), (c, v) -> c.itemId = v, c -> c.itemId)
                .add()
                .append(new KeyedCodec<>("Quantity", Codec.INTEGER), (c, v) -> c.quantity = v, c -> c.quantity)
                .addValidator(Validators.greaterThanOrEqual(1)).add()
                .build();

        private String itemId = "Ingredient_Fibre";
        private int quantity = 1;

        private RecipeInput() {
        }

        private RecipeInput(String itemId, int quantity) {
            this.itemId = itemId;
            this.quantity = quantity;
        }

        public String getItemId() {
            return this.itemId;
        }

        public int getQuantity() {
            return this.quantity;
        }
    }

    /**
     * One bench requirement. Categories start empty, which makes a Workbench/Crafting entry
     * receive Workbench_Tools when the item JSON is generated. The codec requires
     * RequiredTierLevel to be at least 0.
     */
    public static final class RecipeBenchRequirement {
        public static final BuilderCodec<RecipeBenchRequirement> CODEC = BuilderCodec
                .builder(RecipeBenchRequirement.class, RecipeBenchRequirement::new)
                .append(new KeyedCodec<>("Id", Codec.STRING), (c, v) -> c.id = v, c -> c.id)
                .add()
                .append(new KeyedCodec<>("Type", Codec.STRING), (c, v) -> c.type = v, c -> c.type)
                .add()
                .append(new KeyedCodec<>("Categories", Codec.STRING_ARRAY), (c, v) -> c.categories = v, c -> c.categories)
                .add()
                .append(new KeyedCodec<>("RequiredTierLevel", Codec.INTEGER), (c, v) -> c.requiredTierLevel = v,
                        c -> c.requiredTierLevel)
                .addValidator(Validators.greaterThanOrEqual(0)).add()
                .build();

        private String id = "Workbench";
        private String type = "Crafting";
        private String[] categories = new String[0];
        private int requiredTierLevel = 0;

        private RecipeBenchRequirement() {
        }

        private RecipeBenchRequirement(String id, String type, String[] categories, int requiredTierLevel) {
            this.id = id;
            this.type = type;
            this.categories = categories;
            this.requiredTierLevel = requiredTierLevel;
        }

        public String getId() {
            return this.id;
        }

        public String getType() {
            return this.type;
        }

        public String[] getCategories() {
            return this.categories;
        }

        public int getRequiredTierLevel() {
            return this.requiredTierLevel;
        }
    }

    /**
     * Writes Root_Secondary_EscapeRope.json under asset-overrides/Server/Item/RootInteractions and
     * then loads that whole directory into the RootInteraction store under the pack key
     * "<identifier>:generated". Any other files in that directory are loaded too. Returns true
     * only when the load reports no failure.
     */
    private boolean applyConfigToAssets(@Nonnull EscapeRopeConfig cfg) {
        Path root = getDataDirectory().resolve("asset-overrides");
        Path interactionsRoot = root.resolve(Path.of("Server", "Item", "RootInteractions"));
        Path rootInteractionPath = interactionsRoot.resolve("Root_Secondary_EscapeRope.json");

        try {
            Files.createDirectories(interactionsRoot);
            writeJson(rootInteractionPath, buildRootInteractionJson(cfg));

            String packKey = getIdentifier().toString() + ":generated";
            AssetLoadResult<String, RootInteraction> loadResult = RootInteraction.getAssetStore()
                    .loadAssetsFromDirectory(packKey, interactionsRoot);
            if (loadResult.hasFailed()) {
                getLogger().at(Level.WARNING).log(
                        "Hytale rejected the generated EscapeRope interaction assets.");
                return false;
            }
            return true;
        } catch (IOException exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to write EscapeRope assets from config.");
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to load generated EscapeRope assets.");
        }
        return false;
    }

    /**
     * Tries cfg first, then FALLBACK_CONFIG unless cfg is that same object. Returns false and logs
     * at SEVERE when both are rejected.
     */
    private boolean applyInteractionOverrideWithFallback(@Nonnull EscapeRopeConfig cfg) {
        if (applyConfigToAssets(cfg)) {
            return true;
        }

        if (cfg != FALLBACK_CONFIG && applyConfigToAssets(FALLBACK_CONFIG)) {
            getLogger().at(Level.WARNING).log(
                    "Using default EscapeRope interaction assets because the configured override was rejected.");
            return true;
        }

        getLogger().at(Level.SEVERE).log(
                "Failed to apply both configured and default EscapeRope interaction assets.");
        return false;
    }

    /**
     * Serializes a map tree such as the one from buildRootInteractionJson, replacing any existing
     * file at path.
     */
    private static void writeJson(@Nonnull Path path, @Nonnull Object payload) throws IOException {
        String json = GSON.toJson(payload);
        Files.writeString(path, json, StandardCharsets.UTF_8);
    }

    /**
     * Loads the template, applies cfg to it, writes the override file and loads it into the Item
     * store with AssetUpdateQuery.DEFAULT_NO_REBUILD. It returns false on a missing template, a
     * failed write, a rejected load or any exception. The template is read again on every call, so
     * edits from an earlier config never carry over.
     */
    private boolean applyItemOverride(@Nonnull EscapeRopeConfig cfg) {
        try {
            JsonObject itemJson = loadItemTemplate();
            if (itemJson == null) {
                return false;
            }

            applyConfigToItemJson(cfg, itemJson);

            Path overridePath = getDataDirectory().resolve(ESCAPE_ROPE_ITEM_OVERRIDE_PATH);
            if (!writeItemOverride(overridePath, itemJson)) {
                return false;
            }

            AssetLoadResult<String, Item> loadResult = Item.getAssetStore().loadAssetsFromPaths(
                    getIdentifier().toString(), List.of(overridePath),
                    AssetUpdateQuery.DEFAULT_NO_REBUILD);
            if (loadResult.hasFailed()) {
                getLogger().at(Level.WARNING).log(
                        "Hytale rejected the generated EscapeRope item asset.");
                return false;
            }
            return true;
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to apply EscapeRope item override.");
            return false;
        }
    }

    /**
     * Unknown recipe item ids and a rejected item override both lead to the same path: one retry
     * with FALLBACK_CONFIG, unless cfg already is the fallback.
     */
    private boolean applyItemOverrideWithFallback(@Nonnull EscapeRopeConfig cfg) {
        try {
            validateRuntimeRecipeReferences(cfg);
            if (applyItemOverride(cfg)) {
                return true;
            }
        } catch (IllegalArgumentException exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "The configured EscapeRope recipe references an unknown item.");
        }

        if (cfg != FALLBACK_CONFIG && applyItemOverride(FALLBACK_CONFIG)) {
            getLogger().at(Level.WARNING).log(
                    "Using the default EscapeRope item because the configured item or recipe override was rejected.");
            return true;
        }

        getLogger().at(Level.SEVERE).log(
                "Failed to apply both configured and default EscapeRope item assets.");
        return false;
    }

    /**
     * Runs only when crafting and the recipe override are both enabled. Each normalized input id
     * is looked up in the Item asset map as it stands at call time, and the first id not found
     * throws IllegalArgumentException.
     */
    private static void validateRuntimeRecipeReferences(@Nonnull EscapeRopeConfig cfg) {
        RecipeConfig recipe = cfg.getRecipeOverride();
        if (!cfg.isCraftEnabled() || recipe == null || !recipe.isEnabled()) {
            return;
        }
        for (RecipeInput input : recipe.getInput()) {
            String itemId = normalizeItemId(input.getItemId());
            if (Item.getAssetMap().getAsset(itemId) == null) {
                throw invalidConfig("RecipeOverride.Input references an unknown Hytale item: " + itemId);
            }
        }
    }

    /**
     * Edits the item JSON in place. It sets MaxStack and drops Order, then removes Recipe when
     * crafting is off, or rebuilds Input, BenchRequirement, OutputQuantity and TimeSeconds when
     * the override is on. With the default bench, the output is
     * {"Id":"Workbench","Type":"Crafting","Categories":["Workbench_Tools"]}, and TimeSeconds is
     * 1.0.
     */
    static void applyConfigToItemJson(@Nonnull EscapeRopeConfig cfg, @Nonnull JsonObject itemJson) {
        ItemConfig itemConfig = cfg.getItem();
        if (itemConfig != null) {
            itemJson.addProperty("MaxStack", itemConfig.getMaxStack());
            itemJson.remove("Order");
        }

        // Disabling crafting takes priority over the recipe override: the Recipe key is removed
        // even if the override is enabled.
        if (!cfg.isCraftEnabled()) {
            itemJson.remove("Recipe");
            return;
        }

        RecipeConfig recipeOverride = cfg.getRecipeOverride();
        if (recipeOverride == null || !recipeOverride.isEnabled()) {
            return;
        }

        // An existing Recipe object is edited in place, so template keys not rewritten below are
        // kept. If there is none, an empty one is added.
        JsonObject recipeJson = itemJson.getAsJsonObject("Recipe");
        if (recipeJson == null) {
            recipeJson = new JsonObject();
            itemJson.add("Recipe", recipeJson);
        }

        // Input is replaced as a whole array. Null entries, blank ids and quantities below 1 are
        // dropped without error.
        JsonArray inputArray = new JsonArray();
        RecipeInput[] inputs = recipeOverride.getInput();
        if (inputs != null) {
            for (RecipeInput input : inputs) {
                if (input == null) {
                    continue;
                }
                String itemId = normalizeItemId(input.getItemId());
                int quantity = input.getQuantity();
                if (itemId == null || itemId.isBlank() || quantity < 1) {
                    continue;
                }
                JsonObject inputJson = new JsonObject();
                inputJson.addProperty("ItemId", itemId);
                inputJson.addProperty("Quantity", quantity);
                inputArray.add(inputJson);
            }
        }
        recipeJson.add("Input", inputArray);

        JsonArray benchArray = new JsonArray();
        RecipeBenchRequirement[] benchRequirements = recipeOverride.getBenchRequirement();
        if (benchRequirements != null) {
            for (RecipeBenchRequirement requirement : benchRequirements) {
                if (requirement == null) {
                    continue;
                }
                String id = requirement.getId();
                String type = requirement.getType();
                // An entry with neither an id nor a type carries nothing to match on, so it is
                // skipped.
                if ((id == null || id.isBlank()) && (type == null || type.isBlank())) {
                    continue;
                }
                JsonObject benchJson = new JsonObject();
                if (id != null && !id.isBlank()) {
                    benchJson.addProperty("Id", id);
                }
                if (type != null && !type.isBlank()) {
                    benchJson.addProperty("Type", type);
                }
                String[] categories = requirement.getCategories();
                boolean hasCategory = false;
                if (categories != null && categories.length > 0) {
                    JsonArray categoriesJson = new JsonArray();
                    for (String category : categories) {
                        if (category == null || category.isBlank()) {
                            continue;
                        }
                        categoriesJson.add(category);
                        hasCategory = true;
                    }
                    if (!categoriesJson.isEmpty()) {
                        benchJson.add("Categories", categoriesJson);
                    }
                }
                // Applies when no non-blank category was found. For example, Categories [" "] with
                // Id "workbench" and Type "crafting" compares case-insensitively and receives
                // ["Workbench_Tools"].
                if (!hasCategory && "Workbench".equalsIgnoreCase(id) && "Crafting".equalsIgnoreCase(type)) {
                    JsonArray categoriesJson = new JsonArray();
                    categoriesJson.add(DEFAULT_WORKBENCH_TOOLS_CATEGORY);
                    benchJson.add("Categories", categoriesJson);
                }
                int tier = requirement.getRequiredTierLevel();
                // Tier 0 is omitted, so only a positive tier appears in the JSON.
                if (tier > 0) {
                    benchJson.addProperty("RequiredTierLevel", tier);
                }
                if (!benchJson.entrySet().isEmpty()) {
                    benchArray.add(benchJson);
                }
            }
        }
        // When no bench entry survives, any BenchRequirement key inherited from the template is
        // removed rather than left stale.
        if (!benchArray.isEmpty()) {
            recipeJson.add("BenchRequirement", benchArray);
        } else {
            recipeJson.remove("BenchRequirement");
        }

        // TimeToCraftInSeconds from the config is written under the item key TimeSeconds.
        recipeJson.addProperty("OutputQuantity", DEFAULT_RECIPE_OUTPUT_QUANTITY);
        recipeJson.addProperty("TimeSeconds", recipeOverride.getTimeToCraftInSeconds());
    }

    /**
     * Returns a freshly parsed JsonObject from the plugin's class loader. It returns null, after
     * logging, when the resource is missing, the root is not a JSON object, or reading or parsing
     * throws.
     */
    private JsonObject loadItemTemplate() {
        try (var is = getClass().getClassLoader().getResourceAsStream(ESCAPE_ROPE_ITEM_RESOURCE)) {
            if (is == null) {
                getLogger().at(Level.WARNING).log(
                        "Missing item template: " + ESCAPE_ROPE_ITEM_RESOURCE);
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root == null || !root.isJsonObject()) {
                    getLogger().at(Level.WARNING).log(
                            "Invalid item template JSON: " + ESCAPE_ROPE_ITEM_RESOURCE);
                    return null;
                }
                return root.getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            getLogger().at(Level.WARNING).withCause(e).log(
                    "Failed to read item template: " + ESCAPE_ROPE_ITEM_RESOURCE);
            return null;
        }
    }

    /**
     * Creates missing parent directories and overwrites the file. An IOException is logged and
     * reported as false.
     */
    private boolean writeItemOverride(@Nonnull Path overridePath, @Nonnull JsonObject itemJson) {
        try {
            Path parent = overridePath.getParent();
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            Files.writeString(overridePath, GSON.toJson(itemJson), StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            getLogger().at(Level.WARNING).withCause(e).log(
                    "Failed to write item override: " + overridePath);
            return false;
        }
    }

    /**
     * Runs before migrateConfigSchema, so that migration's PascalCase lookups also match files
     * written with lower-case keys, such as "recipeOverride".
     */
    private void normalizeConfigKeysForLoad() {
        normalizeConfigKeys(EscapeRopePlugin::toPascalCaseKey);
    }

    /**
     * Rewrites legacy keys directly in config.json. It drops Item.Order, Commands.ReloadName,
     * Commands.ReloadAliases, RecipeOverride.OutputQuantity and Input[].Order; renames
     * OverrideRecipe and TimeSeconds; and folds flat Bench* keys into a BenchRequirement array.
     * The file is written only if something changed. Errors are logged and swallowed, so loading
     * goes on with the file as it was.
     */
    private void migrateConfigSchema() {
        Path configPath = resolveConfigPath();
        if (configPath == null || !Files.exists(configPath)) {
            return;
        }
        try {
            String raw = Files.readString(configPath, StandardCharsets.UTF_8);
            JsonElement rootElement = JsonParser.parseString(raw);
            if (!rootElement.isJsonObject()) {
                return;
            }
            JsonObject root = rootElement.getAsJsonObject();
            boolean changed = false;

            JsonObject item = root.has("Item") && root.get("Item").isJsonObject()
                    ? root.getAsJsonObject("Item")
                    : null;
            if (item != null) {
                if (item.remove("Order") != null) {
                    changed = true;
                }
            }

            JsonObject commands = root.has("Commands") && root.get("Commands").isJsonObject()
                    ? root.getAsJsonObject("Commands")
                    : null;
            if (commands != null) {
                if (commands.remove("ReloadName") != null) {
                    changed = true;
                }
                if (commands.remove("ReloadAliases") != null) {
                    changed = true;
                }
            }

            JsonObject recipeOverride = null;
            if (root.has("RecipeOverride") && root.get("RecipeOverride").isJsonObject()) {
                recipeOverride = root.getAsJsonObject("RecipeOverride");
            } else if (root.has("OverrideRecipe") && root.get("OverrideRecipe").isJsonObject()) {
                recipeOverride = root.getAsJsonObject("OverrideRecipe");
                root.add("RecipeOverride", recipeOverride);
                root.remove("OverrideRecipe");
                changed = true;
            }

            if (recipeOverride != null) {
                // Moves the value only when the new key is absent. If both keys exist, neither one
                // changes.
                if (recipeOverride.has("TimeSeconds") && !recipeOverride.has("TimeToCraftInSeconds")) {
                    recipeOverride.add("TimeToCraftInSeconds", recipeOverride.get("TimeSeconds"));
                    recipeOverride.remove("TimeSeconds");
                    changed = true;
                }
                if (recipeOverride.remove("OutputQuantity") != null) {
                    changed = true;
                }
                JsonElement inputElement = recipeOverride.get("Input");
                if (inputElement != null && inputElement.isJsonArray()) {
                    for (JsonElement entry : inputElement.getAsJsonArray()) {
                        if (!entry.isJsonObject()) {
                            continue;
                        }
                        JsonObject inputObject = entry.getAsJsonObject();
                        if (inputObject.remove("Order") != null) {
                            changed = true;
                        }
                    }
                }
                boolean hasBenchRequirement = recipeOverride.has("BenchRequirement");
                // For example, {"BenchId":"Workbench","BenchRequiredTierLevel":2} becomes
                // BenchRequirement [{"Id":"Workbench","RequiredTierLevel":2}].
                boolean hasLegacyBench = recipeOverride.has("BenchId") || recipeOverride.has("BenchType")
                        || recipeOverride.has("BenchCategories") || recipeOverride.has("BenchRequiredTierLevel");
                if (!hasBenchRequirement && hasLegacyBench) {
                    JsonObject benchObject = new JsonObject();
                    if (recipeOverride.has("BenchId")) {
                        benchObject.add("Id", recipeOverride.get("BenchId"));
                    }
                    if (recipeOverride.has("BenchType")) {
                        benchObject.add("Type", recipeOverride.get("BenchType"));
                    }
                    if (recipeOverride.has("BenchCategories")) {
                        benchObject.add("Categories", recipeOverride.get("BenchCategories"));
                    }
                    if (recipeOverride.has("BenchRequiredTierLevel")) {
                        benchObject.add("RequiredTierLevel", recipeOverride.get("BenchRequiredTierLevel"));
                    }
                    if (!benchObject.entrySet().isEmpty()) {
                        JsonArray benchArray = new JsonArray();
                        benchArray.add(benchObject);
                        recipeOverride.add("BenchRequirement", benchArray);
                        changed = true;
                    }
                }
                // The flat Bench* keys are removed even when a BenchRequirement array already
                // existed, so their values are discarded in that case.
                if (recipeOverride.remove("BenchId") != null) {
                    changed = true;
                }
                if (recipeOverride.remove("BenchType") != null) {
                    changed = true;
                }
                if (recipeOverride.remove("BenchCategories") != null) {
                    changed = true;
                }
                if (recipeOverride.remove("BenchRequiredTierLevel") != null) {
                    changed = true;
                }
            }

            if (!changed) {
                return;
            }

            Files.writeString(configPath, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to migrate EscapeRope config.");
        }
    }

    /**
     * Parses the file, rebuilds it with keyMapper applied to every object key at every depth, and
     * writes it back only if at least one key changed. The AtomicBoolean acts as a mutable flag
     * shared through the recursion.
     */
    private void normalizeConfigKeys(@Nonnull Function<String, String> keyMapper) {
        Path configPath = resolveConfigPath();
        if (configPath == null || !Files.exists(configPath)) {
            return;
        }
        try {
            String raw = Files.readString(configPath, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(raw);
            AtomicBoolean changed = new AtomicBoolean(false);
            JsonElement converted = convertKeys(root, keyMapper, changed);
            if (!changed.get()) {
                return;
            }
            String json = GSON.toJson(converted);
            Files.writeString(configPath, json, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            getLogger().at(Level.WARNING).withCause(exception).log(
                    "Failed to normalize EscapeRope config keys.");
        }
    }

    /**
     * config.json sits directly in the plugin's data directory.
     */
    private Path resolveConfigPath() {
        return this.getDataDirectory().resolve("config.json");
    }

    /**
     * Builds new objects and arrays instead of editing the input, and returns primitives and nulls
     * unchanged. When two keys map to the same name, such as "item" and "Item", the one visited
     * later replaces the earlier one in the output.
     */
    private static JsonElement convertKeys(@Nonnull JsonElement element,
            @Nonnull Function<String, String> keyMapper, @Nonnull AtomicBoolean changed) {
        if (element.isJsonObject()) {
            JsonObject input = element.getAsJsonObject();
            JsonObject output = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
                String key = entry.getKey();
                String mappedKey = keyMapper.apply(key);
                if (!mappedKey.equals(key)) {
                    changed.set(true);
                }
                output.add(mappedKey, convertKeys(entry.getValue(), keyMapper, changed));
            }
            return output;
        }
        if (element.isJsonArray()) {
            JsonArray input = element.getAsJsonArray();
            JsonArray output = new JsonArray();
            for (JsonElement child : input) {
                output.add(convertKeys(child, keyMapper, changed));
            }
            return output;
        }
        return element;
    }

    /**
     * Upper-cases only the first character. For example, "layerLimit" becomes "LayerLimit", while
     * "Enabled" and "_x" come back unchanged. A snake_case key such as "layer_limit" becomes
     * "Layer_limit", which matches no codec key.
     */
    private static String toPascalCaseKey(@Nonnull String key) {
        if (key.isEmpty()) {
            return key;
        }
        char first = key.charAt(0);
        char mapped = Character.toUpperCase(first);
        if (first == mapped) {
            return key;
        }
        return mapped + key.substring(1);
    }

    /**
     * Only one id has its case normalized: any casing of ingredient_life_essence becomes
     * "Ingredient_Life_Essence". Every other id is returned unchanged, and null stays null.
     */
    static String normalizeItemId(String itemId) {
        if (itemId == null) {
            return null;
        }
        if ("ingredient_life_essence".equalsIgnoreCase(itemId)) {
            return "Ingredient_Life_Essence";
        }
        return itemId;
    }

    /**
     * Builds the root interaction as nested maps. A Serial runs EscapeRopeCheck and then Charging;
     * when Charging completes after the cast time it runs EscapeRopeTeleport, and otherwise it
     * runs a Simple interaction. With the defaults, Next is
     * {"5":{"Type":"EscapeRopeTeleport","ConsumeItem":true}} and FailOnDamage is true.
     * LinkedHashMap keeps the keys in insertion order in the written JSON.
     */
    static Map<String, Object> buildRootInteractionJson(@Nonnull EscapeRopeConfig cfg) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("RequireNewClick", true);

        Map<String, Object> serial = new LinkedHashMap<>();
        serial.put("Type", "Serial");

        List<Object> serialInteractions = new ArrayList<>();

        Map<String, Object> check = new LinkedHashMap<>();
        check.put("Type", "EscapeRopeCheck");
        serialInteractions.add(check);

        Map<String, Object> charging = new LinkedHashMap<>();
        charging.put("Type", "Charging");
        charging.put("FailOnDamage", cfg.isCancelOnDamage());

        Map<String, Object> effects = new LinkedHashMap<>();
        effects.put("ItemAnimationId", "CastSummonCharging");
        effects.put("ClearAnimationOnFinish", true);
        effects.put("ClearSoundEventOnFinish", true);
        charging.put("Effects", effects);
        // A fixed movement multiplier that no config value changes.
        charging.put("HorizontalSpeedMultiplier", 0.4F);

        Map<String, Object> nextMap = new LinkedHashMap<>();
        String castKey = formatCastTime(cfg.getCastTimeSeconds());
        Map<String, Object> teleport = new LinkedHashMap<>();
        teleport.put("Type", "EscapeRopeTeleport");
        teleport.put("ConsumeItem", cfg.isConsumeOnUse());
        nextMap.put(castKey, teleport);
        charging.put("Next", nextMap);

        Map<String, Object> failed = new LinkedHashMap<>();
        failed.put("Type", "Simple");
        charging.put("Failed", failed);

        serialInteractions.add(charging);
        serial.put("Interactions", serialInteractions);

        root.put("Interactions", List.of(serial));
        return root;
    }

    /**
     * Converts the cast time into a plain decimal key without trailing zeros or an exponent, and
     * returns "0" for values of 0 or below. For example, 5.0F gives "5.0" and then "5", 2.5F gives
     * "2.5", and 0.0001F gives "1.0E-4" and then "0.0001".
     */
    static String formatCastTime(float castTimeSeconds) {
        if (castTimeSeconds <= 0.0F) {
            return "0";
        }
        return new BigDecimal(Float.toString(castTimeSeconds))
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * Returns the message unchanged when cfg is null or the prefix is blank. Otherwise it joins
     * the prefix and the message with exactly one space added when needed, so "[Escape Rope]"
     * becomes "[Escape Rope] " in front of the message.
     */
    static Message withPrefix(EscapeRopeConfig cfg, @Nonnull Message message) {
        if (cfg == null) {
            return message;
        }
        String prefix = cfg.getMessagePrefix();
        if (prefix == null || prefix.isBlank()) {
            return message;
        }
        String suffix = prefix.endsWith(" ") ? "" : " ";
        return Message.join(Message.raw(prefix + suffix), message);
    }

}
