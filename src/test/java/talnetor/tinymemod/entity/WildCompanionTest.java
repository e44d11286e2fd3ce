/*
 * Runs wild companions on a test server. The first test checks that a wild companion wanders and
 * then flees from a player who hurts it. The second checks the natural spawn rules around a
 * village meeting point. The third checks that a wild companion despawns when far from players
 * while a summoned tame one stays. village registers a meeting point at the origin. Because
 * natural spawning is random, spawnWild and attempts repeat spawn attempts at one position.
 */
package talnetor.tinymemod.entity;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.TestHost;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WildCompanionTest {
    @Test
    void wildCompanionStrollsAndFleesWhenHurt() {
        MinecraftServer server = TestHost.server();
        CompanionEntity wild = spawnWild(village(server), new BlockPos(20, 64, 0));
        Vec3 spawnedAt = wild.position();
        ServerPlayer player = TestHost.join(server, "Alex", 26.5, 0.5);
        // Over 400 ticks the companion must wander more than 2 blocks from where it spawned, and
        // it must still be untamed.
        TestHost.tick(server, 400);
        assertTrue(wild.position().distanceTo(spawnedAt) > 2.0, "did not stroll: " + wild);
        assertFalse(wild.isTame());

        double before = wild.distanceTo(player);
        // One point of player-attack damage. Within 40 ticks the companion must widen the gap to
        // the player by more than 3 blocks.
        wild.hurtServer(server.overworld(), wild.damageSources().playerAttack(player), 1.0F);
        TestHost.tick(server, 40);
        assertTrue(wild.distanceTo(player) > before + 3.0, "did not flee: " + wild);
    }

    @Test
    void spawnRuleCases() {
        MinecraftServer server = TestHost.server();
        ServerLevel level = village(server);
        // The player stands about 45 blocks from (20, 64, 0), outside the 16-block exclusion that
        // is tested below.
        TestHost.join(server, "Alex", 0.5, 40.5);
        int spawned = 0;
        // At a 1-in-24 chance, 480 tries expect about 20 spawns, and the band 8 to 32 allows for
        // chance. Each spawn is discarded, so the 96-block rule against a nearby companion never
        // blocks a later try.
        for (int i = 0; i < 480; i++) {
            Mob mob = NaturalSpawner.spawnCategoryForPosition(MobCategory.CREATURE, level, new BlockPos(20, 64, 0));
            if (mob == null) continue;
            assertTrue(assertInstanceOf(CompanionEntity.class, mob).getMainHandItem().is(Items.STONE_SWORD));
            mob.discard();
            spawned++;
        }
        assertTrue(spawned >= 8 && spawned <= 32, "about one in 24 of 480: " + spawned);

        // Chunk x -2 covers blocks -32 to -17, so the spot at x -20 becomes forest. The stone
        // block lies directly under the spot at (15, 64, 10).
        level.setBiome(new ChunkPos(-2, 0), Biomes.FOREST);
        level.setBlockAndUpdate(new BlockPos(15, 63, 10), Blocks.STONE.defaultBlockState());
        assertEquals(0, attempts(level, new BlockPos(-20, 64, 0)), "not a village biome");
        assertEquals(0, attempts(level, new BlockPos(15, 64, 10)), "not on ground animals spawn on");
        // (3, 64, 3) is about 4 blocks from the meeting point at the origin, and (60, 64, 0) is 60
        // blocks from it.
        assertEquals(0, attempts(level, new BlockPos(3, 64, 3)), "on the meeting point");
        assertEquals(0, attempts(level, new BlockPos(60, 64, 0)), "no village point near");
        // (5, 64, 35) is about 7 blocks from the player at (0.5, 40.5).
        assertEquals(0, attempts(level, new BlockPos(5, 64, 35)), "a player within 16");
        spawnWild(level, new BlockPos(20, 64, 0));
        // The wild companion spawned at (20, 64, 0) is about 10 blocks from this spot.
        assertEquals(0, attempts(level, new BlockPos(20, 64, -10)), "another companion within 96");
        // With COMMAND as the reason, the rules pass at (500, 64, 500), far from any meeting
        // point.
        assertTrue(SpawnPlacements.checkSpawnRules(CompanionEntity.TYPE, level, EntitySpawnReason.COMMAND,
                new BlockPos(500, 64, 500), level.getRandom()));
    }

    @Test
    void onlyWildCompanionsDespawnFarFromPlayers() {
        MinecraftServer server = TestHost.server();
        CompanionEntity wild = spawnWild(village(server), new BlockPos(20, 64, 0));
        ServerPlayer owner = TestHost.join(server, "Alex", 30.5, 0.5);
        // The summon command gives the owner a tame companion near x 30.5, within the 64-block box
        // around the wild one.
        server.getCommands().performPrefixedCommand(owner.createCommandSourceStack(), "tinymemod summon 1");
        // The owner moves about 270 blocks away. Two ticks later the wild companion is gone and
        // exactly one tame one remains nearby.
        owner.snapTo(300.5, 64.0, 0.5, 0.0F, 0.0F);
        TestHost.tick(server, 2);
        assertTrue(wild.isRemoved());
        assertEquals(1, server.overworld().getEntitiesOfClass(CompanionEntity.class,
                wild.getBoundingBox().inflate(64.0), CompanionEntity::isTame).size());
    }

    /** The overworld with a meeting point at the origin. */
    private static ServerLevel village(MinecraftServer server) {
        server.overworld().getPoiManager().add(new BlockPos(0, 64, 0), PoiTypes.holder(PoiTypes.MEETING));
        return server.overworld();
    }

    private static CompanionEntity spawnWild(ServerLevel level, BlockPos pos) {
        // The loop gives up after 480 failed tries, far more than the 1-in-24 chance should need.
        for (int i = 0; i < 480; i++) {
            if (NaturalSpawner.spawnCategoryForPosition(MobCategory.CREATURE, level, pos) instanceof CompanionEntity wild) {
                return wild;
            }
        }
        throw new AssertionError("no companion spawned at " + pos);
    }

    /**
     * Counts successes in 240 tries. An allowed spot would expect about ten, so a count of 0 shows
     * that a rule blocked the spawn.
     */
    private static int attempts(ServerLevel level, BlockPos pos) {
        int spawned = 0;
        for (int i = 0; i < 240; i++) {
            if (NaturalSpawner.spawnCategoryForPosition(MobCategory.CREATURE, level, pos) != null) spawned++;
        }
        return spawned;
    }
}
