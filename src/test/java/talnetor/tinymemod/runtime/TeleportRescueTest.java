/*
 * Checks how a companion reaches an owner who is far away, in another dimension or beyond an
 * unloaded chunk. A teleport must land only on a safe floor, hold still while it settles, and
 * start a cooldown. A cross-dimension rescue writes a receipt to the registry file before
 * crossing. A companion left in an unloaded chunk is rescued, and its receipt is read back after a
 * restart. Registry files of a newer version are left untouched, while legacy files are rewritten
 * as version 4. The helpers summon and wait, list companions, move the owner, lay floors and read
 * the registry JSON.
 */
package talnetor.tinymemod.runtime;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.TestHost;
import talnetor.tinymemod.entity.CompanionEntity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeleportRescueTest {
    @Test
    void farOwnerIsReachedByTeleportOnlyWhereALandingIsSafe() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = summon(server, owner);
        // The owner moves 300 blocks east in the same level, far beyond walking range.
        move(owner, server.overworld(), 300.5, 64.0, 0.5);
        // A magma floor around the owner is the unsafe case, so after 200 ticks the companion must
        // still be more than 32 blocks away.
        setFloor(server.overworld(), 300, Blocks.MAGMA_BLOCK);
        TestHost.tick(server, 200);
        assertTrue(companion.distanceTo(owner) > 32.0F, "no safe landing, yet at " + companion);

        setFloor(server.overworld(), 300, Blocks.GRASS_BLOCK);
        // Once the floor is grass, ticks one at a time, up to 400, until the companion is within 5
        // blocks.
        for (int i = 0; i < 400 && companion.distanceTo(owner) > 5.0F; i++) TestHost.tick(server, 1);
        long landed = server.overworld().getGameTime();
        Vec3 landing = companion.position();
        // y 64 means it stands on the new floor, whose blocks are at y 63.
        assertTrue(companion.distanceTo(owner) <= 5.0F && landing.y == 64.0, "not beside the owner: " + companion);
        // Moving the owner 5 blocks further tempts a follow during the settle period.
        move(owner, server.overworld(), 305.5, 64.0, 0.5);
        // STABILIZATION_TICKS - 1 ticks stays just inside the settle period, so the position must
        // not change yet.
        TestHost.tick(server, TeleportController.STABILIZATION_TICKS - 1);
        assertEquals(landing, companion.position(), "holds still while it settles");
        // The cooldown ends 200 ticks after the landing tick; landing at game time 1000 gives
        // 1200.
        assertEquals(landed + 200L, companion.state().teleportCooldownUntil());
        // Exactly one ordinary teleport is counted for this one landing.
        assertEquals(1, companion.state().ordinaryTeleportsInWindow());
    }

    @Test
    void followsTheOwnerIntoTheNetherWithAReceipt() throws IOException {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = summon(server, owner);
        ServerLevel nether = server.getLevel(Level.NETHER);
        move(owner, nether, 10.5, 32.0, 10.5);
        TestHost.tick(server, 40);

        // The arrival in the Nether is a new entity object; the original is removed and only the
        // UUID carries over.
        CompanionEntity arrived = companions(nether).getFirst();
        assertTrue(companion.isRemoved() && arrived.getUUID().equals(companion.getUUID()));
        assertTrue(arrived.distanceTo(owner) <= 5.0F && arrived.isOwner(owner));
        CrossDimensionRescue.Receipt receipt = CrossDimensionRescue.receipt(arrived).orElseThrow();
        assertEquals(CrossDimensionRescue.TransferState.RESOLVED, receipt.state());
        assertEquals(Level.NETHER, receipt.targetDimension());
        // The file still holds the PENDING state written before crossing, while the in-memory
        // receipt reads RESOLVED; the operation id ties the two together.
        JsonObject saved = savedEntry(server).getAsJsonObject("receipt");
        assertEquals("PENDING", saved.get("state").getAsString(), "saved before crossing");
        assertEquals(receipt.operation().toString(), saved.get("operation").getAsString());
    }

    @Test
    void companionLeftInAnUnloadedChunkIsBroughtBackAndTheRegistryReadAtTheNextStart() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = summon(server, owner);
        move(owner, server.overworld(), 200.5, 64.0, 0.5);
        // Unloading chunk 0, 0, where the companion stands near the origin, removes it from the
        // level.
        server.overworld().unloadChunk(0, 0);
        assertTrue(companion.isRemoved());
        // The owner then goes to the Nether, so the companion can only come back from the
        // registry.
        move(owner, server.getLevel(Level.NETHER), 10.5, 32.0, 10.5);
        TestHost.tick(server, 80);

        CompanionEntity rescued = companions(server.getLevel(Level.NETHER)).getFirst();
        assertEquals(companion.getUUID(), rescued.getUUID());
        assertTrue(rescued.distanceTo(owner) <= 5.0F);
        CrossDimensionRescue.Receipt receipt = CrossDimensionRescue.receipt(rescued).orElseThrow();
        // Stopping the server and starting a new one on the same directory checks that the receipt
        // is read from disk.
        server.stop();

        MinecraftServer restarted = new MinecraftServer(server.getServerDirectory(), 7L);
        CompanionEntity reloaded = companions(restarted.getLevel(Level.NETHER)).getFirst();
        // The reloaded receipt must equal the one seen before the stop.
        assertEquals(receipt, CrossDimensionRescue.receipt(reloaded).orElseThrow());
    }

    @Test
    void registryFilesOfOtherVersions() throws IOException {
        MinecraftServer newer = TestHost.server();
        String future = "{\"version\": 99, \"owners\": []}";
        Files.createDirectories(registryFile(newer).getParent());
        Files.writeString(registryFile(newer), future);
        ServerPlayer owner = TestHost.join(newer, "Alex", 0.5, 0.5);
        CompanionEntity companion = summon(newer, owner);
        move(owner, newer.getLevel(Level.NETHER), 10.5, 32.0, 10.5);
        TestHost.tick(newer, 80);
        newer.stop();
        // With a newer registry the companion stays in the overworld, and the file must be
        // byte-for-byte unchanged after the stop.
        assertTrue(companion.isAlive() && companion.level() == newer.overworld(), "rescue stays disabled");
        assertEquals(future, Files.readString(registryFile(newer)));

        MinecraftServer legacy = TestHost.server();
        String lost = "8b7c6f8e-3d1a-4c2b-9e0f-1a2b3c4d5e6f";
        Files.createDirectories(registryFile(legacy).getParent());
        // The legacy format is a bare array of owners with no version field, holding one entry for
        // a companion that is not loaded.
        Files.writeString(registryFile(legacy), "[{\"owner\": \"" + ServerPlayer.uuidOf("Alex") + "\", \"entries\": ["
                + "{\"companion\": \"" + lost + "\", \"dim\": \"minecraft:overworld\", \"pos\": [9.5, 64.0, 9.5],"
                + " \"tick\": 5}]}]");
        summon(legacy, TestHost.join(legacy, "Alex", 0.5, 0.5));
        legacy.stop();
        JsonObject rewritten = JsonParser.parseString(Files.readString(registryFile(legacy))).getAsJsonObject();
        assertEquals(4, rewritten.get("version").getAsInt());
        // Two entries: the kept legacy entry plus the one for the companion summoned here.
        assertEquals(2, rewritten.getAsJsonArray("owners").get(0).getAsJsonObject().getAsJsonArray("entries").size());
        assertTrue(rewritten.toString().contains(lost));
    }

    private static CompanionEntity summon(MinecraftServer server, ServerPlayer owner) {
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        TestHost.tick(server, 41);
        return companion;
    }

    private static List<CompanionEntity> companions(ServerLevel level) {
        // The box spans ±500 on x and z and y -64 to 320, covering every position these tests use
        // (up to x 305.5).
        return level.getEntitiesOfClass(CompanionEntity.class, new AABB(-500, -64, -500, 500, 320, 500), e -> true);
    }

    private static void move(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        // Moves the owner with zero velocity and DO_NOTHING as the post-teleport action.
        player.teleport(new TeleportTransition(level, new Vec3(x, y, z), Vec3.ZERO, 0.0F, 0.0F,
                TeleportTransition.DO_NOTHING));
    }

    private static void setFloor(ServerLevel level, int centerX, net.minecraft.world.level.block.Block block) {
        // Lays an 11 by 11 floor at y 63 centred on centerX and z 0, just under an owner standing
        // at y 64.
        for (int x = centerX - 5; x <= centerX + 5; x++)
            for (int z = -5; z <= 5; z++) level.setBlockAndUpdate(new BlockPos(x, 63, z), block.defaultBlockState());
    }

    private static Path registryFile(MinecraftServer server) {
        return server.getServerDirectory().resolve("world/data/tinyme/rescue_registry.json");
    }

    private static JsonObject savedEntry(MinecraftServer server) throws IOException {
        // Reads owners[0].entries[0]; this throws if the file or that path is missing.
        return JsonParser.parseString(Files.readString(registryFile(server))).getAsJsonObject().getAsJsonArray("owners")
                .get(0).getAsJsonObject().getAsJsonArray("entries").get(0).getAsJsonObject();
    }
}
