// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

public final class ArgTypes {
    /** The online player with that name, or null. */
    public static final ArgumentType<PlayerRef> PLAYER_REF = name -> World.getWorlds().stream()
            .flatMap(world -> world.getPlayerRefs().stream())
            .filter(player -> player.getUsername().equalsIgnoreCase(name))
            .findFirst()
            .orElse(null);

    private ArgTypes() {
    }
}
