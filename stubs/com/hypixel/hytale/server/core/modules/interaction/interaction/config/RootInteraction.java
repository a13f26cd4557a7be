// Plain stand-in for the Hytale server API, not the server itself.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;

/** An interaction chain asset: its "Interactions" run in order. */
public final class RootInteraction {
    private static final ArrayCodec<Interaction> STEPS = new ArrayCodec<>(Interaction.CODEC, Interaction[]::new);
    private static final AssetStore<RootInteraction> ASSET_STORE = new AssetStore<>(
            (id, json) -> new RootInteraction(STEPS.decode(json.get("Interactions"))));
    private final Interaction[] interactions;

    private RootInteraction(Interaction[] interactions) {
        this.interactions = interactions;
    }

    public static AssetStore<RootInteraction> getAssetStore() {
        return ASSET_STORE;
    }

    public void run(InteractionType type, InteractionContext context) {
        Interaction.runInOrder(interactions, type, context);
    }
}
