// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> COMPONENT_TYPE = new ComponentType<>();
    private final Vector3d position;
    private final Vector3f rotation;

    public TransformComponent(Vector3d position, Vector3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return COMPONENT_TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3f getRotation() {
        return rotation;
    }
}
