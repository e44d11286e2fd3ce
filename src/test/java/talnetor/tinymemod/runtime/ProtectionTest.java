/*
 * Checks how the companion protects its owner and itself. It strikes a mob that hurts the owner,
 * and it raises a shield that an attacker's axe then knocks down. It also investigates a hostile
 * it can hear but not see. The third test writes a config file and reloads ModConfig, then deletes
 * the file and reloads again in a finally block so the override ends with the test.
 */
package talnetor.tinymemod.runtime;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.TestHost;
import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectionTest {
    @Test
    void whenAMobHurtsTheOwnerTheCompanionStrikesIt() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        // The zombie spawns 1.5 blocks west of the owner, close enough to hit the owner almost at
        // once.
        Zombie zombie = TestHost.zombie(server.overworld(), -1.0, 0.5);
        // Ticks one at a time for up to 100 ticks, stopping once the companion is the zombie's
        // last attacker.
        for (int tick = 0; tick < 100 && zombie.getLastHurtByMob() != companion; tick++) TestHost.tick(server, 1);
        // Shows the owner did take damage, so the strike answered a real hit.
        assertTrue(owner.getHealth() < owner.getMaxHealth());
        assertSame(companion, zombie.getLastHurtByMob());
    }

    @Test
    void aRaisedShieldBlocksTheHitAndTheAttackersAxeDisablesIt() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        TestHost.tick(server, 20);
        companion.inventory().insert(new ItemStack(Items.SHIELD));
        Zombie zombie = TestHost.zombie(server.overworld(), 6.5, 0.5);
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        zombie.setTarget(companion);
        boolean blockedSwing = false;
        for (int tick = 0; tick < 200 && !blockedSwing; tick++) {
            // isBlocking is read before the tick, so a match below means the shield was already up
            // when the swing started.
            boolean raised = companion.isBlocking();
            TestHost.tick(server, 1);
            // The test takes swinging with swingTime 0 as the tick a zombie swing begins.
            blockedSwing = raised && zombie.swinging && zombie.swingTime == 0;
        }
        assertTrue(blockedSwing);
        assertTrue(companion.getOffhandItem().is(Items.SHIELD));
        // Full health shows the blocked hit did no damage.
        assertEquals(companion.getMaxHealth(), companion.getHealth());
        // After an axe hit on a raised shield the shield is lowered, so blocking must have ended.
        assertFalse(companion.isBlocking());
    }

    @Test
    void aHostileHeardBehindAWallIsInvestigated() throws Exception {
        Path config = TestHost.GAME_DIR.resolve("config/tinymemod.properties");
        // Replaces the whole config with a single sense.actor_radius=8 line, and the reload below
        // applies it.
        Files.writeString(config, "sense.actor_radius=8\n");
        ModConfig.load();
        try {
            MinecraftServer server = TestHost.server();
            ServerLevel level = server.overworld();
            // Builds a stone wall 3 high (y 64 to 66) along x = 6, z -8 to 8, between the owner's
            // spot and the zombie.
            for (int z = -8; z <= 8; z++) {
                for (int y = 64; y <= 66; y++) level.setBlockAndUpdate(new BlockPos(6, y, z), Blocks.STONE.defaultBlockState());
            }
            ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
            CompanionEntity companion = TestHost.summon(server, owner, 10);
            // The zombie stands 16 blocks east of the owner, on the far side of the wall.
            Zombie zombie = TestHost.zombie(level, 16.5, 0.5);
            zombie.setTarget(owner);
            String reason = "";
            for (int tick = 0; tick < 60 && !reason.equals("investigate-hostile-sound"); tick++) {
                TestHost.tick(server, 1);
                // The reason is read after every tick, so the loop ends on the first tick the
                // investigate decision is active.
                reason = companion.runtime().activeDecision().reason();
            }
            assertEquals("investigate-hostile-sound", reason);
            // No line of sight shows the zombie was heard rather than seen.
            assertFalse(companion.hasLineOfSight(zombie));
        } finally {
            // Deleting and reloading keeps the 8-block override out of later tests.
            Files.delete(config);
            ModConfig.load();
        }
    }
}
