// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.TypedCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;

/** One step of an interaction chain, decoded by its "Type". */
public abstract class Interaction {
    public static final TypedCodec<Interaction> CODEC = new TypedCodec<>();

    public abstract void run(InteractionType type, InteractionContext context);

    /** Runs the steps in order; a Failed state ends the run. */
    public static void runInOrder(Interaction[] steps, InteractionType type, InteractionContext context) {
        for (Interaction step : steps) {
            step.run(type, context);
            if (context.getState().state == InteractionState.Failed) {
                return;
            }
        }
    }
}
