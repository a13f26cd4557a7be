// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public final class RequiredArg<T> {
    private final ArgumentType<T> type;

    public RequiredArg(ArgumentType<T> type) {
        this.type = type;
    }

    public T get(CommandContext context) {
        return type.parse(context.getInput(this));
    }
}
