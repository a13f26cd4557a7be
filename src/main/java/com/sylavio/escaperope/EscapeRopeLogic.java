/*
 * Moves an underground player straight up to a landing spot near the surface of their column. Both
 * tryEscape variants and canEscape read the world and the player's transform, then share
 * computeTarget. computeTarget enforces the configured layer limit, reads the loaded chunk's
 * heightmap at the player's column, and requires the player to be more than two blocks below the
 * surface. It then scans downward from one block above the surface for a dry two-block air gap
 * over solid ground. On success a Teleport component is attached, and particles plus a message
 * follow; each failure sends a translated error message and returns false. Positions, rotations
 * and the Teleport are handled through reflection, so the vector type is whatever
 * TransformComponent.getPosition returns.
 */
package com.sylavio.escaperope;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntPredicate;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Finds a dry, solid spot above the player, up to one block above the heightmap surface over the
 * player's column, and teleports the player there, keeping X and Z.
 */
final class EscapeRopeLogic {
   /**
    * How far below the surface the scan goes. With surface 64 the scan runs from 65 down to 24, so
    * 42 candidate heights.
    */
   private static final int MAX_SCAN_DEPTH = 40;
   /**
    * findSafeLandingY never tests a y below Integer.MIN_VALUE + 1, so this value can't be mistaken
    * for a real landing height.
    */
   static final int NO_SAFE_LANDING = Integer.MIN_VALUE;
   static final String TELEPORT_PARTICLE_SYSTEM_ID = "Teleport";
   private static final double PARTICLE_VIEW_DISTANCE = 75.0;
   /**
    * Squared so the range test compares squared distances with no square root; 75 blocks gives
    * 5625.
    */
   private static final double PARTICLE_VIEW_DISTANCE_SQUARED = PARTICLE_VIEW_DISTANCE * PARTICLE_VIEW_DISTANCE;

   private EscapeRopeLogic() {
   }

   /**
    * Store variant of the interaction's path: reads components from the store and attaches
    * Teleport to it directly. It returns false if the world, transform or landing is missing. A
    * player without a PlayerRef still teleports but receives no messages.
    */
   static boolean tryEscape(@Nonnull Ref<EntityStore> playerRef, @Nonnull EscapeRopePlugin.EscapeRopeConfig config) {
      try {
         Store<EntityStore> store = playerRef.getStore();
         World world = getWorld(store);
         if (world == null) {
            return false;
         } else {
            TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
               return false;
            } else {
               PlayerRef messageTarget = store.getComponent(playerRef, PlayerRef.getComponentType());
               EscapeTarget target = computeTarget(world, transform, config, messageTarget);
               if (target == null) {
                  return false;
               } else {
                  Teleport teleport = createPlayerTeleport(target.targetPosition, target.rotation);
                  // The move is requested by attaching this Teleport component; the transform
                  // itself is not written here.
                  store.addComponent(playerRef, Teleport.getComponentType(), teleport);
                  showTeleportFeedback(world, store, playerRef, target, messageTarget, config);
                  return true;
               }
            }
         }
      } catch (Exception exception) {
         logWarning("Failed to execute EscapeRope teleport for player.", exception);
         return false;
      }
   }

   /**
    * Dry run of the same checks: computeTarget still sends its error messages to the player, but
    * nothing is teleported and no effects are shown.
    */
   static boolean canEscape(
      @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef, @Nonnull EscapeRopePlugin.EscapeRopeConfig config
   ) {
      try {
         World world = getWorld(commandBuffer);
         if (world == null) {
            return false;
         } else {
            TransformComponent transform = commandBuffer.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
               return false;
            } else {
               PlayerRef messageTarget = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
               return computeTarget(world, transform, config, messageTarget) != null;
            }
         }
      } catch (Exception exception) {
         logWarning("Failed to evaluate EscapeRope teleport eligibility.", exception);
         return false;
      }
   }

   /**
    * Variant called by EscapeRopeInteraction. It goes through the command buffer, so the Teleport
    * component is added via the buffer rather than straight onto the store.
    */
   static boolean tryEscape(
      @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> playerRef, @Nonnull EscapeRopePlugin.EscapeRopeConfig config
   ) {
      try {
         World world = getWorld(commandBuffer);
         if (world == null) {
            return false;
         } else {
            TransformComponent transform = commandBuffer.getComponent(playerRef, TransformComponent.getComponentType());
            if (transform == null) {
               return false;
            } else {
               PlayerRef messageTarget = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
               EscapeTarget target = computeTarget(world, transform, config, messageTarget);
               if (target == null) {
                  return false;
               } else {
                  Teleport teleport = createPlayerTeleport(target.targetPosition, target.rotation);
                  commandBuffer.addComponent(playerRef, Teleport.getComponentType(), teleport);
                  showTeleportFeedback(world, commandBuffer, playerRef, target, messageTarget, config);
                  return true;
               }
            }
         }
      } catch (Exception exception) {
         logWarning("Failed to execute EscapeRope interaction teleport.", exception);
         return false;
      }
   }

   private static EscapeTarget computeTarget(
      @Nonnull World world,
      @Nonnull TransformComponent transform,
      @Nonnull EscapeRopePlugin.EscapeRopeConfig config,
      PlayerRef playerRef
   ) {
      // Kept as Object; the coordinates are read below by field or accessor name, so any vector
      // class with x/y/z works.
      Object position = getTransformValue(transform, "getPosition");
      double positionX = getVectorCoordinate(position, "x");
      double positionY = getVectorCoordinate(position, "y");
      double positionZ = getVectorCoordinate(position, "z");
      // Floors rather than truncates, so x = -0.3 lands in block -1, not 0.
      int blockX = MathUtil.floor(positionX);
      int blockY = MathUtil.floor(positionY);
      int blockZ = MathUtil.floor(positionZ);
      // Checked before any chunk access; with the limit enabled, a player at or above the limit
      // gets the layerLimit message.
      if (!passesLayerCheck(config, blockY)) {
         sendPlayerMessage(
            playerRef,
            EscapeRopePlugin.withPrefix(config, Message.translation("server.escaperope.error.layerLimit").param("layerLimit", config.getLayerLimit()))
         );
         return null;
      } else {
         // Only the player's own column is inspected, so the target shares the player's chunk.
         long chunkIndex = ChunkUtil.indexChunkFromBlock(blockX, blockZ);
         WorldChunk chunk = getLoadedChunk(world, chunkIndex);
         HeightmapColumn heightmap = getHeightmap(chunk);
         if (chunk != null && heightmap != null) {
            // The mask gives the column inside a 32-wide chunk, and also works for negatives:
            // blockX = -1 gives 31, the last column of chunk -1.
            int localX = blockX & 31;
            int localZ = blockZ & 31;
            int surfaceY = heightmap.getHeight(localX, localZ);
            // Integer.MIN_VALUE from the heightmap is treated as no surface for this column.
            if (surfaceY == Integer.MIN_VALUE) {
               sendPlayerMessage(playerRef, EscapeRopePlugin.withPrefix(config, Message.translation("server.escaperope.error.noSurface")));
               return null;
            } else if (blockY + 2L >= surfaceY) {
               sendPlayerMessage(playerRef, EscapeRopePlugin.withPrefix(config, Message.translation("server.escaperope.error.notInCave")));
               return null;
            } else {
               // Requiring y > blockY keeps the landing strictly above the player's block; since
               // the scan runs top-down, the highest qualifying spot wins.
               int targetY = findSafeLandingY(surfaceY, y -> y > blockY && isSafeLanding(world, chunk, localX, y, localZ));
               if (targetY == NO_SAFE_LANDING) {
                  sendPlayerMessage(playerRef, EscapeRopePlugin.withPrefix(config, Message.translation("server.escaperope.error.unsafeLanding")));
                  return null;
               } else {
                  // Only Y changes, and it becomes a whole number: (10.4, 20.0, -3.7) with landing
                  // 65 becomes (10.4, 65.0, -3.7).
                  Object targetPosition = createVectorLike(position, positionX, targetY, positionZ);
                  // The original position is kept for the departure particles, and the rotation is
                  // carried into the Teleport so facing is preserved.
                  return new EscapeTarget(position, targetPosition, getTransformValue(transform, "getRotation"));
               }
            }
         } else {
            // Reached when the chunk is not loaded or has no valid heightmap; this gives the same
            // noSurface message as an unknown height.
            sendPlayerMessage(playerRef, EscapeRopePlugin.withPrefix(config, Message.translation("server.escaperope.error.noSurface")));
            return null;
         }
      }
   }

   /**
    * Package-visible and driven by a predicate, so the scan range can be exercised without a
    * world. It returns the first y, going downward, that the predicate accepts.
    */
   static int findSafeLandingY(int surfaceY, IntPredicate isSafeLanding) {
      if (surfaceY == Integer.MIN_VALUE) {
         return NO_SAFE_LANDING;
      } else {
         // Clamped in long arithmetic: surfaceY = Integer.MAX_VALUE gives startY = MAX_VALUE - 1
         // instead of wrapping negative.
         int startY = (int)Math.min(surfaceY + 1L, Integer.MAX_VALUE - 1L);
         // Floor of MIN_VALUE + 1 keeps the loop's y-- from wrapping around and keeps the sentinel
         // out of the results.
         int minY = (int)Math.max(Integer.MIN_VALUE + 1L, surfaceY - (long)MAX_SCAN_DEPTH);
         if (startY < minY) {
            return NO_SAFE_LANDING;
         } else {
            for (int y = startY; y >= minY; y--) {
               if (isSafeLanding.test(y)) {
                  return y;
               }
            }

            return NO_SAFE_LANDING;
         }
      }
   }

   /**
    * A landing needs air at feet and head, an opaque solid block below, and no fluid in any of
    * those three cells. The range guard keeps y - 1 and y + 1 from overflowing.
    */
   private static boolean isSafeLanding(@Nonnull World world, @Nonnull WorldChunk chunk, int localX, int y, int localZ) {
      if (y > Integer.MIN_VALUE && y < Integer.MAX_VALUE) {
         BlockType feet = getBlockType(world, chunk, localX, y, localZ);
         BlockType head = getBlockType(world, chunk, localX, y + 1, localZ);
         BlockType below = getBlockType(world, chunk, localX, y - 1, localZ);
         if (isAir(feet) && isAir(head)) {
            if (!isSolidGround(below)) {
               return false;
            } else {
               // Fluid levels come from a separate FluidSection component, so the block-type
               // checks alone say nothing about water in these cells.
               return !hasFluid(world, chunk, localX, y, localZ)
                  && !hasFluid(world, chunk, localX, y + 1, localZ)
                  && !hasFluid(world, chunk, localX, y - 1, localZ);
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * A null type, from a missing or invalid section, counts as not air, so the candidate is
    * rejected.
    */
   private static boolean isAir(BlockType type) {
      return type != null && (type == BlockType.EMPTY || type.getMaterial() == BlockMaterial.Empty);
   }

   private static boolean isSolidGround(BlockType type) {
      // Null, non-solid, or Transparent-opacity blocks don't count as ground.
      return type != null && type.getMaterial() == BlockMaterial.Solid && type.getOpacity() != Opacity.Transparent;
   }

   private static BlockType getBlockType(@Nonnull World world, @Nonnull WorldChunk chunk, int localX, int y, int localZ) {
      // chunkCoordinate(y) picks the vertical section of this chunk column that holds y.
      Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReference(chunk.getX(), ChunkUtil.chunkCoordinate(y), chunk.getZ());
      if (sectionRef != null && sectionRef.isValid()) {
         BlockSection section = sectionRef.getStore().getComponent(sectionRef, BlockSection.getComponentType());
         return section == null ? null : BlockType.getAssetMap().getAsset(section.get(localX, y, localZ));
      } else {
         return null;
      }
   }

   /**
    * Any fluid level above zero counts; a missing section counts as no fluid.
    */
   private static boolean hasFluid(@Nonnull World world, @Nonnull WorldChunk chunk, int localX, int y, int localZ) {
      int sectionY = ChunkUtil.chunkCoordinate(y);
      Ref<ChunkStore> sectionRef = world.getChunkStore().getChunkSectionReference(chunk.getX(), sectionY, chunk.getZ());
      if (sectionRef != null && sectionRef.isValid()) {
         FluidSection fluidSection = world.getChunkStore().getStore().getComponent(sectionRef, FluidSection.getComponentType());
         // Local height within the 32-tall section: y = 70 gives 6.
         int localY = y & 31;
         return fluidSection != null && fluidSection.getFluidLevel(localX, localY, localZ) > 0;
      } else {
         return false;
      }
   }

   private static boolean passesLayerCheck(@Nonnull EscapeRopePlugin.EscapeRopeConfig cfg, int blockY) {
      // When disabled, every height passes. When enabled, the player must be strictly below: with
      // limit 0, blockY -1 passes and 0 fails.
      return !cfg.isLayerLimitEnabled() || blockY < cfg.getLayerLimit();
   }

   /**
    * Null when the store or its external data is missing.
    */
   private static World getWorld(Store<EntityStore> store) {
      if (store == null) {
         return null;
      } else {
         EntityStore entityStore = store.getExternalData();
         return entityStore == null ? null : entityStore.getWorld();
      }
   }

   private static World getWorld(CommandBuffer<EntityStore> commandBuffer) {
      EntityStore entityStore = commandBuffer.getExternalData();
      // Null when the buffer has no external data.
      return entityStore == null ? null : entityStore.getWorld();
   }

   private static WorldChunk getLoadedChunk(@Nonnull World world, long chunkIndex) {
      // Chunk lookups must run on the world thread
      if (!world.isInThread()) {
         // The world is used as the executor; an off-thread caller blocks on join until the world
         // thread has done the lookup.
         return CompletableFuture.supplyAsync(() -> getLoadedChunkInWorldThread(world, chunkIndex), world).join();
      } else {
         return getLoadedChunkInWorldThread(world, chunkIndex);
      }
   }

   private static WorldChunk getLoadedChunkInWorldThread(@Nonnull World world, long chunkIndex) {
      ChunkStore chunkStore = world.getChunkStore();
      // Null when the world has no chunk store.
      return chunkStore == null ? null : chunkStore.getChunkComponent(chunkIndex, WorldChunk.getComponentType());
   }

   private static HeightmapColumn getHeightmap(WorldChunk chunk) {
      if (chunk == null) {
         return null;
      } else {
         Ref<ChunkStore> chunkRef = chunk.getReference();
         // The heightmap is a component on the chunk's own ref; an invalid ref yields null.
         return chunkRef != null && chunkRef.isValid() ? chunkRef.getStore().getComponent(chunkRef, HeightmapColumn.getComponentType()) : null;
      }
   }

   /**
    * Particle failures are caught on their own, so the success message is still sent. Both bursts
    * go to the same viewer list.
    */
   private static void showTeleportFeedback(
      @Nonnull World world,
      @Nonnull ComponentAccessor<EntityStore> accessor,
      @Nonnull Ref<EntityStore> teleportedPlayerRef,
      @Nonnull EscapeTarget target,
      PlayerRef messageTarget,
      @Nonnull EscapeRopePlugin.EscapeRopeConfig config
   ) {
      try {
         List<Ref<EntityStore>> viewers = collectEffectViewers(world, accessor, teleportedPlayerRef, target.sourcePosition, target.targetPosition);
         spawnTeleportParticle(target.sourcePosition, viewers, accessor);
         spawnTeleportParticle(target.targetPosition, viewers, accessor);
      } catch (Exception exception) {
         logWarning("Failed to display EscapeRope teleport particles.", exception);
      }

      sendPlayerMessage(messageTarget, EscapeRopePlugin.withPrefix(config, Message.translation("server.escaperope.teleport.success")));
   }

   /**
    * Collects every player within 75 blocks of either end of the teleport. Players without a valid
    * ref or a transform are skipped.
    */
   private static List<Ref<EntityStore>> collectEffectViewers(
      @Nonnull World world,
      @Nonnull ComponentAccessor<EntityStore> accessor,
      @Nonnull Ref<EntityStore> teleportedPlayerRef,
      @Nonnull Object sourcePosition,
      @Nonnull Object targetPosition
   ) {
      List<Ref<EntityStore>> viewers = new ArrayList<>();

      for (PlayerRef viewer : world.getPlayerRefs()) {
         Ref<EntityStore> viewerRef = viewer.getReference();
         if (viewerRef != null && viewerRef.isValid()) {
            TransformComponent viewerTransform = accessor.getComponent(viewerRef, TransformComponent.getComponentType());
            if (viewerTransform != null) {
               Object viewerPosition = getTransformValue(viewerTransform, "getPosition");
               if (isWithinParticleRange(viewerPosition, sourcePosition) || isWithinParticleRange(viewerPosition, targetPosition)) {
                  viewers.add(viewerRef);
               }
            }
         }
      }

      // Added even when skipped above, so the teleported player always sees the effect.
      if (!viewers.contains(teleportedPlayerRef)) {
         viewers.add(teleportedPlayerRef);
      }

      return viewers;
   }

   private static boolean isWithinParticleRange(@Nonnull Object first, @Nonnull Object second) {
      double dx = getVectorCoordinate(first, "x") - getVectorCoordinate(second, "x");
      double dy = getVectorCoordinate(first, "y") - getVectorCoordinate(second, "y");
      double dz = getVectorCoordinate(first, "z") - getVectorCoordinate(second, "z");
      // Inclusive, so a viewer exactly 75 blocks away is counted.
      return dx * dx + dy * dy + dz * dz <= PARTICLE_VIEW_DISTANCE_SQUARED;
   }

   private static void spawnTeleportParticle(
      @Nonnull Object position, @Nonnull List<Ref<EntityStore>> viewers, @Nonnull ComponentAccessor<EntityStore> accessor
   ) {
      ParticleUtil.spawnParticleEffect(
         TELEPORT_PARTICLE_SYSTEM_ID, getVectorCoordinate(position, "x"), getVectorCoordinate(position, "y"), getVectorCoordinate(position, "z"), viewers, accessor
      );
   }

   /**
    * Invoked by name through reflection; any failure becomes an IllegalStateException, which the
    * callers' try blocks catch and log.
    */
   private static Object getTransformValue(@Nonnull TransformComponent transform, @Nonnull String methodName) {
      try {
         Method method = TransformComponent.class.getMethod(methodName);
         return method.invoke(transform);
      } catch (Exception exception) {
         throw new IllegalStateException("Failed to read transform value: " + methodName, exception);
      }
   }

   // Reads a coordinate from a public field, falling back to an accessor method of the same name
   private static double getVectorCoordinate(@Nonnull Object vector, @Nonnull String coordinateName) {
      // Whatever Number type the field holds is widened to double, so int and float coordinates
      // are read too.
      try {
         Field field = vector.getClass().getField(coordinateName);
         return ((Number)field.get(vector)).doubleValue();
      } catch (Exception fieldException) {
         try {
            Method method = vector.getClass().getMethod(coordinateName);
            return ((Number)method.invoke(vector)).doubleValue();
         } catch (Exception methodException) {
            throw new IllegalStateException("Failed to read vector coordinate: " + coordinateName, methodException);
         }
      }
   }

   private static Object createVectorLike(@Nonnull Object sourceVector, double x, double y, double z) {
      try {
         // Builds the target as the same class as the source, through its public (double, double,
         // double) constructor.
         Constructor<?> constructor = sourceVector.getClass().getConstructor(double.class, double.class, double.class);
         return constructor.newInstance(x, y, z);
      } catch (Exception exception) {
         throw new IllegalStateException("Failed to create target vector.", exception);
      }
   }

   /**
    * Prefers a public createForPlayer(position, rotation) whose parameter types accept the actual
    * classes. Otherwise it uses a two-argument public constructor. The first match wins, in an
    * order Java's getMethods and getConstructors leave unspecified.
    */
   private static Teleport createPlayerTeleport(@Nonnull Object position, @Nonnull Object rotation) {
      for (Method method : Teleport.class.getMethods()) {
         Class<?>[] parameterTypes = method.getParameterTypes();
         if ("createForPlayer".equals(method.getName())
            && parameterTypes.length == 2
            && parameterTypes[0].isAssignableFrom(position.getClass())
            && parameterTypes[1].isAssignableFrom(rotation.getClass())) {
            try {
               // The receiver is null, so only a static createForPlayer can succeed; any
               // invocation failure is wrapped and rethrown.
               return (Teleport)method.invoke(null, position, rotation);
            } catch (Exception exception) {
               throw new IllegalStateException("Failed to create player teleport.", exception);
            }
         }
      }

      for (Constructor<?> constructor : Teleport.class.getConstructors()) {
         Class<?>[] parameterTypes = constructor.getParameterTypes();
         if (parameterTypes.length == 2 && parameterTypes[0].isAssignableFrom(position.getClass()) && parameterTypes[1].isAssignableFrom(rotation.getClass())) {
            try {
               return (Teleport)constructor.newInstance(position, rotation);
            } catch (Exception exception) {
               throw new IllegalStateException("Failed to create player teleport.", exception);
            }
         }
      }

      // Thrown when neither lookup matched; callers catch it and report the escape as failed.
      throw new IllegalStateException("No compatible player Teleport factory or constructor found.");
   }

   private static void sendPlayerMessage(PlayerRef playerRef, @Nonnull Message message) {
      // The target is null when the player has no PlayerRef component; messages are then skipped,
      // and send failures are only logged.
      if (playerRef != null) {
         try {
            playerRef.sendMessage(message);
         } catch (Exception exception) {
            logWarning("Failed to send EscapeRope message to player.", exception);
         }
      }
   }

   private static void logWarning(@Nonnull String message, @Nonnull Exception exception) {
      // With no plugin instance the warning is dropped.
      EscapeRopePlugin plugin = EscapeRopePlugin.get();
      if (plugin != null) {
         plugin.getLogger().at(Level.WARNING).withCause(exception).log(message);
      }
   }

   /**
    * Fields are Object-typed because the vector and rotation classes are discovered by reflection.
    * The source feeds the particles; the target and rotation feed the Teleport.
    */
   private static final class EscapeTarget {
      private final Object sourcePosition;
      private final Object targetPosition;
      private final Object rotation;

      private EscapeTarget(@Nonnull Object sourcePosition, @Nonnull Object targetPosition, @Nonnull Object rotation) {
         this.sourcePosition = sourcePosition;
         this.targetPosition = targetPosition;
         this.rotation = rotation;
      }
   }
}
