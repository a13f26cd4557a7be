// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** What command kinds share: name, aliases, permission, subcommands, usage variants, arguments. */
public abstract class AbstractCommand {
    final String name;
    final List<String> aliases = new ArrayList<>();
    final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    final List<AbstractCommand> usageVariants = new ArrayList<>();
    final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    String permission;

    /** A usage variant has no name of its own. */
    protected AbstractCommand(String name, String descriptionKey) {
        this.name = name;
    }

    protected void requirePermission(String permission) {
        this.permission = permission;
    }

    protected void addAliases(String... aliases) {
        this.aliases.addAll(List.of(aliases));
    }

    protected void addSubCommand(AbstractCommand command) {
        subCommands.put(command.name.toLowerCase(Locale.ROOT), command);
    }

    protected void addUsageVariant(AbstractCommand command) {
        usageVariants.add(command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String descriptionKey, ArgumentType<T> type) {
        RequiredArg<T> argument = new RequiredArg<>(type);
        requiredArgs.add(argument);
        return argument;
    }

    public boolean hasPermission(CommandSender sender) {
        return permission == null || sender.hasPermission(permission, false);
    }

    /** How the host runs the command once it has reached it. */
    protected abstract void run(CommandContext context);
}
