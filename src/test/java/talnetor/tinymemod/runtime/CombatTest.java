/*
 * Runs combat on a test server against zombies made by TestHost: a melee kill, a bow shot past the
 * owner, a long ranged cooldown set through the config file, and a thrown loyalty trident. Each
 * test arms the summoned companion, ticks until the combat event happens within a bound, and then
 * checks health, items or the runtime's active decision.
 */
package talnetor.tinymemod.runtime;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.ModConfig;
import talnetor.tinymemod.TestHost;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.mind.BehaviorModel;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CombatTest {
    @Test
    void aMeleeKillIsCountedOnceAndRaisesTheLevel() {
        MinecraftServer server = TestHost.server();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 0);
        // Level 0 with 7 kills is one kill short of the eight-kill threshold. The single zombie
        // kill must therefore raise the level to 1 and leave killsAtLevel at 0. A kill counted
        // twice would leave killsAtLevel at 1.
        companion.state().setProgress(0, 7, 0);
        Zombie zombie = TestHost.zombie(server.overworld(), 6.5, 0.5);
        // The loop stops as soon as the zombie dies, giving up after 200 ticks.
        for (int tick = 0; tick < 200 && zombie.isAlive(); tick++) TestHost.tick(server, 1);
        assertFalse(zombie.isAlive());
        assertEquals(1, companion.state().level());
        assertEquals(0, companion.state().killsAtLevel());
    }

    @Test
    void itsArrowPassesTheOwnerAndHurtsTheTarget() {
        MinecraftServer server = TestHost.server();
        ServerLevel level = server.overworld();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        companion.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        companion.inventory().insert(new ItemStack(Items.ARROW, 16));
        Zombie zombie = TestHost.zombie(level, 12.5, 0.5);
        List<AbstractArrow> arrows = List.of();
        // Polls each tick, for at most 100 ticks, until an arrow exists within 20 blocks of the
        // zombie.
        for (int tick = 0; tick < 100 && arrows.isEmpty(); tick++) {
            TestHost.tick(server, 1);
            arrows = level.getEntitiesOfClass(AbstractArrow.class, zombie.getBoundingBox().inflate(20.0), arrow -> true);
        }
        AbstractArrow arrow = arrows.getFirst();
        // The owner steps into the arrow's flight.
        owner.snapTo(arrow.getX() + 2.0, 64.0, arrow.getZ(), 0.0F, 0.0F);
        TestHost.tick(server, 10);
        assertTrue(arrow.isRemoved());
        assertEquals(owner.getMaxHealth(), owner.getHealth());
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }

    @Test
    void anArrowLoosedAfterALongCooldownIsFollowedUntilItHits() throws Exception {
        // The shared config file is rewritten for this test and restored in the finally block, and
        // ModConfig.load is run both times. This way later tests read the original cooldown.
        Path config = TestHost.GAME_DIR.resolve("config/tinymemod.properties");
        String template = Files.readString(config);
        try {
            // Raises the ranged cooldown from 18 ticks to 120.
            Files.writeString(config, template.replace("ranged_cooldown_ticks=18", "ranged_cooldown_ticks=120"));
            ModConfig.load();
            MinecraftServer server = TestHost.server();
            ServerLevel level = server.overworld();
            ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
            CompanionEntity companion = TestHost.summon(server, owner, 3);
            companion.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            companion.inventory().insert(new ItemStack(Items.ARROW, 16));
            Zombie zombie = TestHost.zombie(level, 12.5, 0.5);
            // It stands and takes the arrows, so the second is loosed after the long cooldown.
            zombie.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            // Waits up to 100 ticks for the first hit.
            assertTrue(TestHost.tickUntil(server, 100, () -> zombie.getHealth() < zombie.getMaxHealth()));
            float struck = zombie.getHealth();
            List<AbstractArrow> second = new ArrayList<>();
            // addAll returns true once any live arrow is near the zombie, which ends the wait with
            // that arrow collected.
            assertTrue(TestHost.tickUntil(server, 200, () -> second.addAll(level.getEntitiesOfClass(AbstractArrow.class,
                    zombie.getBoundingBox().inflate(20.0), arrow -> !arrow.isRemoved()))));
            // The decision active while the second arrow flies must stay active until the arrow is
            // removed. The wait ends early if the decision changes, and the assertion then fails.
            BehaviorModel.Decision shot = companion.runtime().activeDecision();
            TestHost.tickUntil(server, 20, () -> second.getFirst().isRemoved() || companion.runtime().activeDecision() != shot);
            assertSame(shot, companion.runtime().activeDecision());
            assertTrue(zombie.getHealth() < struck);
        } finally {
            Files.writeString(config, template);
            ModConfig.load();
        }
    }

    @Test
    void aThrownLoyaltyTridentHurtsTheTargetAndIsCaughtAgain() {
        MinecraftServer server = TestHost.server();
        ServerLevel level = server.overworld();
        ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = TestHost.summon(server, owner, 3);
        ItemStack trident = new ItemStack(Items.TRIDENT);
        // Loyalty level 3 makes the trident return after the throw.
        trident.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY.with(Enchantments.LOYALTY, 3));
        companion.setItemSlot(EquipmentSlot.MAINHAND, trident);
        Zombie zombie = TestHost.zombie(level, 12.5, 0.5);
        // An empty main hand means the trident has been thrown.
        for (int tick = 0; tick < 100 && !companion.getMainHandItem().isEmpty(); tick++) TestHost.tick(server, 1);
        ThrownTrident thrown = level.getEntitiesOfClass(ThrownTrident.class, zombie.getBoundingBox().inflate(20.0), t -> true)
                .getFirst();
        // Once the thrown trident entity is removed, the companion must hold a trident again and
        // the zombie must be hurt.
        for (int tick = 0; tick < 60 && !thrown.isRemoved(); tick++) TestHost.tick(server, 1);
        assertTrue(thrown.isRemoved());
        assertTrue(companion.getMainHandItem().is(Items.TRIDENT));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
    }
}
