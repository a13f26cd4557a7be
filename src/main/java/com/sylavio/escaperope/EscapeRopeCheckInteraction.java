/*
 * Decides at the start of the rope's chain whether the escape may go ahead. tick0 asks
 * EscapeRopeLogic.canEscape with the holder's entity, the interaction's command buffer and the
 * plugin's config. It writes Finished or Failed into the interaction state and then runs
 * SimpleInteraction's own tick. An exception on that path is caught, leaves the state Failed and
 * is logged as a warning while a plugin instance exists.
 */
package com.sylavio.escaperope;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * First step of the rope's right-click chain: refuses the cast up front when the holder could not
 * escape from where they stand. canEscape sends the refusal message.
 */
public class EscapeRopeCheckInteraction extends SimpleInteraction {
   public static final BuilderCodec<EscapeRopeCheckInteraction> CODEC = BuilderCodec.builder(
         EscapeRopeCheckInteraction.class, EscapeRopeCheckInteraction::new, SimpleInteraction.CODEC
      )
      .build();

   @Override
   protected void tick0(
      boolean firstRun,
      float time,
      @Nonnull InteractionType type,
      @Nonnull InteractionContext context,
      @Nonnull CooldownHandler cooldownHandler
   ) {
      try {
         EscapeRopePlugin plugin = EscapeRopePlugin.get();
         // With no plugin instance a default config is built, so the check still runs on default
         // settings.
         EscapeRopePlugin.EscapeRopeConfig cfg = plugin == null ? new EscapeRopePlugin.EscapeRopeConfig() : plugin.getConfigData();
         CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
         // A missing command buffer counts as unable to escape, and the && keeps canEscape from
         // being called with null.
         boolean canEscape = commandBuffer != null && EscapeRopeLogic.canEscape(commandBuffer, context.getEntity(), cfg);
         context.getState().state = canEscape ? InteractionState.Finished : InteractionState.Failed;
         super.tick0(firstRun, time, type, context, cooldownHandler);
      } catch (Exception exception) {
         // This also covers a throw from super.tick0 after Finished was written, turning that run
         // into Failed.
         context.getState().state = InteractionState.Failed;
         EscapeRopePlugin plugin = EscapeRopePlugin.get();
         if (plugin != null) {
            plugin.getLogger().at(Level.WARNING).withCause(exception).log("EscapeRope check interaction failed.");
         }
      }
   }
}
