/*
 * Tests using the rope item, sent as "<player> use", and EscapeRopeLogic.findSafeLandingY
 * directly. In the default world a holder at y 20 is expected to rise to y 64 in the same column.
 * The tests check the success message, particles, rope consumption, each refusal message and the
 * world edits that make a landing unsafe. A refusal must leave the position and the three starting
 * ropes unchanged and send no particle.
 */
package com.sylavio.escaperope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.standin.StandInServer;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RopeUseTest {
    private static final String IN_CAVE = "Alice:8.5,20,8.5";

    @TempDir
    Path server;

    @Test
    void ropeLiftsTheHolderOutOfTheCave() throws Exception {
        // The two bystanders show who receives the particles: the expected lists name the holder
        // and Near but not Far.
        StandInServer host = TestServer.start(server, null, IN_CAVE, "Near:20,64,20", "Far:200,64,200");

        String out = host.handle("Alice use");

        assertTrue(out.contains("Alice <- [Escape Rope] You climbed out to the surface."), out);
        assertTrue(out.contains("particle Teleport at 8.5, 20.0, 8.5 to [Alice, Near]"), out);
        assertTrue(out.contains("particle Teleport at 8.5, 64.0, 8.5 to [Alice, Near]"), out);
        // One particle marks the start and one the landing, and the holder goes from three ropes
        // to two.
        assertTrue(out.contains("Alice at 8.5, 64.0, 8.5, ropes 2"), out);
    }

    @Test
    void noRopeIsTakenInCreativeOrWithConsumeOnUseOff() throws Exception {
        // A Creative holder and ConsumeOnUse false both keep all three ropes after a lift.
        String out = TestServer.start(server, null, "Alice:8.5,20,8.5:Creative").handle("Alice use");
        assertTrue(out.contains("Alice at 8.5, 64.0, 8.5, ropes 3"), out);

        out = TestServer.start(server, "{\"ConsumeOnUse\": false}", IN_CAVE).handle("Alice use");
        assertTrue(out.contains("Alice at 8.5, 64.0, 8.5, ropes 3"), out);
    }

    @Test
    void eachRefusalHasItsMessageAndChangesNothing() throws Exception {
        // Each player stands where one refusal applies: on the surface, in a flooded column, in an
        // unloaded area, and at y 115, which is already too high.
        StandInServer host = TestServer.start(server, null,
                "Surface:8.5,64,8.5", "Flooded:24.5,20,8.5", "Unloaded:100,20,100", "High:8.5,115,8.5");

        assertRefused(host, "Surface", "You are not in a cave.", "8.5, 64.0, 8.5");
        assertRefused(host, "Flooded", "There is no safe spot above you to land on.", "24.5, 20.0, 8.5");
        assertRefused(host, "Unloaded", "There is no surface above you to climb to.", "100.0, 20.0, 100.0");
        assertRefused(host, "High", "The rope only works below layer 115.", "8.5, 115.0, 8.5");
    }

    @Test
    void findSafeLandingYScansFromAboveTheSurfaceDownForty() {
        // With every spot safe the scan returns 65, one above a surface of 64. It reaches down to
        // 24, forty below the surface, so a predicate that is safe only at 23 or lower gives
        // Integer.MIN_VALUE, the no-spot result.
        assertEquals(65, EscapeRopeLogic.findSafeLandingY(64, y -> true));
        assertEquals(24, EscapeRopeLogic.findSafeLandingY(64, y -> y <= 24));
        assertEquals(Integer.MIN_VALUE, EscapeRopeLogic.findSafeLandingY(64, y -> y <= 23));
        // The bounds must not overflow. A MIN_VALUE surface gives MIN_VALUE, and a MAX_VALUE
        // surface gives MAX_VALUE - 1. A real spot at MIN_VALUE + 1 is still returned rather than
        // confused with the no-spot value.
        assertEquals(Integer.MIN_VALUE, EscapeRopeLogic.findSafeLandingY(Integer.MIN_VALUE, y -> true));
        assertEquals(Integer.MAX_VALUE - 1, EscapeRopeLogic.findSafeLandingY(Integer.MAX_VALUE, y -> true));
        assertEquals(Integer.MIN_VALUE + 1, EscapeRopeLogic.findSafeLandingY(Integer.MIN_VALUE + 1, y -> y == Integer.MIN_VALUE + 1));
    }

    @Test
    void landingIsRefusedForFluidTransparentGroundAMissingSectionOrNoRise() throws Exception {
        // Each of these rules out the landing: fluid in the landing cell at 64, fluid in the cell
        // above or in the ground below, or glass as ground.
        assertLandingRefused(chunks -> chunks.setFluid(8, 64, 8, 1));
        assertLandingRefused(chunks -> chunks.setFluid(8, 65, 8, 1));
        assertLandingRefused(chunks -> chunks.setFluid(8, 63, 8, 1));
        assertLandingRefused(chunks -> chunks.setBlock(8, 63, 8, BlockType.GLASS_ID));
        // The chunk has 8 sections, so a surface at y 255 leaves the spot above it outside them.
        assertLandingRefused(chunks -> chunks.setBlock(8, 255, 8, BlockType.ROCK_ID));

        // Under a wet surface, a dry ledge at the holder's own height is no way out.
        StandInServer host = TestServer.start(server, null, "Alice:8.5,23,8.5");
        ChunkStore chunks = World.getWorlds().get(0).getChunkStore();
        chunks.setFluid(8, 64, 8, 1);
        chunks.setBlock(8, 22, 8, BlockType.ROCK_ID);
        chunks.setBlock(8, 24, 8, 0);
        assertRefused(host, "Alice", "There is no safe spot above you to land on.", "8.5, 23.0, 8.5");
    }

    /**
     * Starts a fresh holder at y 20 and lets the caller edit the first world's chunks before the
     * use.
     */
    private void assertLandingRefused(Consumer<ChunkStore> change) throws Exception {
        StandInServer host = TestServer.start(server, null, IN_CAVE);
        change.accept(World.getWorlds().get(0).getChunkStore());
        assertRefused(host, "Alice", "There is no safe spot above you to land on.", "8.5, 20.0, 8.5");
    }

    private static void assertRefused(StandInServer host, String name, String message, String position) {
        String out = host.handle(name + " use");
        assertTrue(out.contains(name + " <- [Escape Rope] " + message), out);
        assertTrue(out.contains(name + " at " + position + ", ropes 3"), out);
        // No particle may appear, so a refusal must be decided before any effect is sent.
        assertTrue(!out.contains("particle"), out);
    }
}
