/*
 * Checks that a summoned companion gets itself out of danger. The dangers are an ignited creeper,
 * two zombies while its health is low, and a lava pool, where a carried fire-resistance potion
 * must be drunk before it walks out. Each test starts a server through TestHost, joins an owner at
 * 0.5, 0.5, summons a companion and sets up one danger. It then advances server ticks and checks
 * distance, position, item use or effects. lavaPoolUnder is the shared setup for both lava tests.
 */
package talnetor.tinymemod.runtime;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.TestHost;
import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HazardTest {
    @Test
    void itRunsFromAnIgnitedCreeper() {
        MinecraftServer server = TestHost.server();
        ServerLevel level = server.overworld();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        Creeper creeper = EntityType.CREEPER.create(level, EntitySpawnReason.COMMAND);
        // The creeper stands 3 blocks along x and 1 along z from the companion, facing yaw 90.
        creeper.snapTo(companion.getX() + 3.0, 64.0, companion.getZ() + 1.0, 90.0F, 0.0F);
        level.addFreshEntity(creeper);
        creeper.ignite();
        double start = companion.distanceTo(creeper);
        // The loop ticks once at a time and stops on the first tick the creeper is removed, so the
        // distances below use its last position; 60 ticks caps the wait if it never goes off.
        for (int tick = 0; tick < 60 && !creeper.isRemoved(); tick++) TestHost.tick(server, 1);
        assertTrue(creeper.isRemoved());
        // The companion must gain more than 2 blocks; for example, a start of 3.2 must end beyond
        // 5.2.
        assertTrue(companion.distanceTo(creeper) > start + 2.0, "fled to " + companion.distanceTo(creeper));
        assertTrue(companion.isAlive());
    }

    @Test
    void losingAtLowHealthItRetreatsFromTheHostiles() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        // Health 5 is this test's low-health case, facing two zombies at once.
        companion.setHealth(5.0F);
        Zombie zombie = TestHost.zombie(server.overworld(), companion.getX() + 5.0, companion.getZ());
        // A second zombie one block further along z makes the hostiles plural; only the first is
        // measured below.
        TestHost.zombie(server.overworld(), companion.getX() + 5.0, companion.getZ() + 1.0);
        double start = companion.distanceTo(zombie);
        TestHost.tick(server, 40);
        // After 40 ticks the gap to the first zombie must have grown by more than one block.
        assertTrue(companion.distanceTo(zombie) > start + 1.0, "retreated to " + companion.distanceTo(zombie));
    }

    @Test
    void itWalksOutOfLava() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        lavaPoolUnder(server.overworld(), companion);
        TestHost.tick(server, 40);
        assertFalse(companion.isInLava());
        assertTrue(companion.isAlive());
    }

    @Test
    void withAFireResistancePotionItDrinksItBeforeLeaving() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        companion.inventory().insert(PotionContents.createItemStack(Items.POTION, Potions.FIRE_RESISTANCE));
        lavaPoolUnder(server.overworld(), companion);
        TestHost.tick(server, 10);
        // After 10 ticks it must still be in lava and be using the potion, which shows it drinks
        // before it walks out.
        assertTrue(companion.isInLava() && companion.getUseItem().is(Items.POTION));
        TestHost.tick(server, 50);
        // After 60 ticks in all, the effect must be on and the companion out of the lava.
        assertTrue(companion.hasEffect(MobEffects.FIRE_RESISTANCE));
        assertFalse(companion.isInLava());
    }

    private static void lavaPoolUnder(ServerLevel level, CompanionEntity companion) {
        // Fills a 5 by 5 lava square at y 64, x 5 to 9 and z -2 to 2, east of the owner.
        for (int x = 5; x <= 9; x++) {
            for (int z = -2; z <= 2; z++) level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.LAVA.defaultBlockState());
        }
        // 7.5, 0.5 is the centre block (7, 0), two blocks from every edge, so leaving takes
        // several ticks of walking.
        companion.snapTo(7.5, 64.0, 0.5, 0.0F, 0.0F);
    }
}
