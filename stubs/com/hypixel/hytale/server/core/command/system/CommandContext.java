// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.Map;

public final class CommandContext {
    private final CommandSender sender;
    private final Map<RequiredArg<?>, String> input;

    CommandContext(CommandSender sender, Map<RequiredArg<?>, String> input) {
        this.sender = sender;
        this.input = input;
    }

    public CommandSender sender() {
        return sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    /** The word typed for the argument. */
    public String getInput(RequiredArg<?> argument) {
        return input.get(argument);
    }
}
