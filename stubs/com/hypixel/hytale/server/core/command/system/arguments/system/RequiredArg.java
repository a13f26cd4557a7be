// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public final class RequiredArg<T> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArg(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public T get(CommandContext context) {
        return type.parse(context.getInput(this));
    }
}
