// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registered commands by lower-case name and alias; it also runs a typed line. */
public final class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public AbstractCommand resolveCommand(String name) {
        return commands.get(name);
    }

    public synchronized CommandRegistration registerCommand(AbstractCommand command) {
        List<String> names = new ArrayList<>();
        names.add(command.name.toLowerCase(Locale.ROOT));
        command.aliases.forEach(alias -> names.add(alias.toLowerCase(Locale.ROOT)));
        for (String name : names) {
            if (commands.containsKey(name)) {
                throw new IllegalStateException("Command name already in use: " + name);
            }
        }
        names.forEach(name -> commands.put(name, command));
        return new CommandRegistration(() -> names.forEach(name -> commands.remove(name, command)));
    }

    /** Forgets every command, as a server that starts anew. */
    public void clear() {
        commands.clear();
    }

    /**
     * Runs "name args" for the sender: the subcommand that the first word names, else the usage
     * variant whose required arguments the words fill, else the command itself.
     */
    public void dispatch(CommandSender sender, String line) {
        List<String> words = Arrays.asList(line.trim().split("\\s+"));
        AbstractCommand command = resolveCommand(words.get(0).toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + words.get(0)));
            return;
        }
        List<String> args = words.subList(1, words.size());
        AbstractCommand subCommand = args.isEmpty() ? null : command.subCommands.get(args.get(0).toLowerCase(Locale.ROOT));
        if (subCommand != null) {
            command = subCommand;
            args = args.subList(1, args.size());
        } else {
            for (AbstractCommand variant : command.usageVariants) {
                if (variant.requiredArgs.size() == args.size()) {
                    command = variant;
                }
            }
        }
        if (command.requiredArgs.size() != args.size()) {
            sender.sendMessage(Message.raw("Wrong number of arguments for /" + words.get(0)));
            return;
        }
        if (!command.hasPermission(sender)) {
            sender.sendMessage(Message.translation("server.commands.errors.permission").param("permission", command.permission));
            return;
        }
        Map<RequiredArg<?>, String> input = new HashMap<>();
        for (int index = 0; index < args.size(); index++) {
            input.put(command.requiredArgs.get(index), args.get(index));
        }
        command.run(new CommandContext(sender, input));
    }
}
