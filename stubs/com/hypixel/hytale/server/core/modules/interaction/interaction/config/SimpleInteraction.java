// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

/** A step that ticks once; this one does nothing. */
public class SimpleInteraction extends Interaction {
    public static final BuilderCodec<SimpleInteraction> CODEC = BuilderCodec.builder(SimpleInteraction.class, SimpleInteraction::new).build();

    @Override
    public void run(InteractionType type, InteractionContext context) {
        tick0(true, 0.0F, type, context, new CooldownHandler());
    }

    protected void tick0(boolean firstRun, float time, InteractionType type, InteractionContext context,
            CooldownHandler cooldownHandler) {
    }
}
