// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public final class CooldownHandler {
}
