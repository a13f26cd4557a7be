// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A connected player: name, entity, granted permissions and the messages they were sent. */
public final class PlayerRef implements CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>();
    private final String username;
    private final Ref<EntityStore> reference;
    private final Set<String> permissions;
    private final Queue<Message> received = new ConcurrentLinkedQueue<>();

    public PlayerRef(String username, Ref<EntityStore> reference, Set<String> permissions) {
        this.username = username;
        this.reference = reference;
        this.permissions = permissions;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void sendMessage(Message message) {
        received.add(message);
    }

    @Override
    public boolean hasPermission(String id, boolean whenUnset) {
        return permissions.contains(id) || whenUnset;
    }

    public Queue<Message> getReceived() {
        return received;
    }
}
