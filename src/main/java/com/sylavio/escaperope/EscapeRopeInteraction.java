/*
 * Runs the rope's escape when this interaction ticks, and uses up one rope after a successful
 * escape. It takes the configuration from the plugin, or from a default-built config when no
 * plugin instance is available. It then finds the Player component of the interacting entity
 * through the context's command buffer and passes the teleport to EscapeRopeLogic.tryEscape. On
 * success, one item is removed from the held slot unless ConsumeItem is false or the player is in
 * Creative mode. The state is set to Finished or Failed before the superclass tick; any exception
 * marks it Failed and logs a warning.
 */
package com.sylavio.escaperope;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.logging.Level;

import javax.annotation.Nonnull;

public class EscapeRopeInteraction extends SimpleInteraction {
   /**
    * Extends SimpleInteraction's codec with an optional boolean key "ConsumeItem"; appendInherited
    * copies the parent's value when an inheriting config leaves the key out.
    */
   public static final BuilderCodec<EscapeRopeInteraction> CODEC = BuilderCodec.builder(
         EscapeRopeInteraction.class, EscapeRopeInteraction::new, SimpleInteraction.CODEC
      )
      .appendInherited(
         new KeyedCodec<>("ConsumeItem", Codec.BOOLEAN),
         (interaction, consumeItem) -> interaction.consumeItem = consumeItem,
         interaction -> interaction.consumeItem,
         (interaction, parent) -> interaction.consumeItem = parent.consumeItem
      )
      .add()
      .build();
   /**
    * Defaults to true, so a config that never sets ConsumeItem uses up the rope.
    */
   private boolean consumeItem = true;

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
         // With no plugin instance, a freshly constructed config is used, so the escape can still
         // run on defaults.
         EscapeRopePlugin.EscapeRopeConfig cfg = plugin == null ? new EscapeRopePlugin.EscapeRopeConfig() : plugin.getConfigData();
         CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
         if (commandBuffer == null) {
            context.getState().state = InteractionState.Failed;
            return;
         }

         Ref<EntityStore> ref = context.getEntity();
         Player player = commandBuffer.getComponent(ref, Player.getComponentType());
         if (player == null) {
            context.getState().state = InteractionState.Failed;
            return;
         }

         // Returns false when no landing is found or the teleport setup throws.
         boolean success = EscapeRopeLogic.tryEscape(commandBuffer, ref, cfg);
         // Consumption follows a successful teleport only, so a failed attempt (for example, not
         // underground) keeps the rope.
         if (success && this.consumeItem && player.getGameMode() != GameMode.Creative) {
            this.consumeHeldItem(context);
         }

         // The state is set before SimpleInteraction's own tick runs.
         context.getState().state = success ? InteractionState.Finished : InteractionState.Failed;
         super.tick0(firstRun, time, type, context, cooldownHandler);
      } catch (Exception exception) {
         context.getState().state = InteractionState.Failed;
         EscapeRopePlugin plugin = EscapeRopePlugin.get();
         if (plugin != null) {
            plugin.getLogger()
               .at(Level.WARNING)
               .withCause(exception)
               .log("EscapeRope interaction execution failed.");
         }
      }
   }

   /**
    * Removes exactly one item, and only when the held stack is non-empty and isEscapeRopeItemId
    * accepts its id. A null container or a negative slot skips removal. A removal failure is
    * logged, not rethrown, so the teleport that already happened still counts as a success.
    */
   private void consumeHeldItem(@Nonnull InteractionContext context) {
      ItemStack heldItem = context.getHeldItem();
      if (!ItemStack.isEmpty(heldItem) && EscapeRopePlugin.isEscapeRopeItemId(heldItem.getItemId())) {
         ItemContainer container = context.getHeldItemContainer();
         byte slot = context.getHeldItemSlot();
         if (container != null && slot >= 0) {
            try {
               container.removeItemStackFromSlot(slot, 1);
            } catch (Exception exception) {
               EscapeRopePlugin plugin = EscapeRopePlugin.get();
               if (plugin != null) {
                  plugin.getLogger().at(Level.WARNING).withCause(exception).log("Failed to consume EscapeRope item stack.");
               }
            }
         }
      }
   }
}
