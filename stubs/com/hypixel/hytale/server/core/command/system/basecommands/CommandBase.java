// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

/** A command that runs on the thread that typed it. */
public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String descriptionKey) {
        super(name, descriptionKey);
    }

    protected CommandBase(String descriptionKey) {
        super(null, descriptionKey);
    }

    protected abstract void executeSync(CommandContext context);

    @Override
    protected void run(CommandContext context) {
        executeSync(context);
    }
}
