/*
 * Drives one summoned companion through its item use on a live test server and checks the result
 * in its storage, hands, armor and health, or in the owner's. JUnit makes a fresh instance for
 * each test method, so the field initialisers give every test its own server, overworld and owner
 * standing at (0.5, 64, 0.5). Each test fills storage slots or sets health, effects or hunger,
 * then ticks with TestHost.tickUntil for a bounded count and asserts on what the companion did.
 */
package talnetor.tinymemod;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.entity.CompanionInventory;
import talnetor.tinymemod.entity.CompanionState.ReserveKind;
import talnetor.tinymemod.mind.BehaviorModel.ResourceKind;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 10 and 11: the companion uses, shares and throws items, wears better armor and picks items up. */
class CompanionItemsTest {
    /**
     * TestHost.server opens a new temporary world folder each time, so no world state carries from
     * one test into the next.
     */
    private final MinecraftServer server = TestHost.server();
    private final ServerLevel level = server.overworld();
    private final ServerPlayer owner = TestHost.join(server, "Alex", 0.5, 0.5);

    /** A companion three blocks from its owner, where it needs not walk to keep its place. */
    private CompanionEntity companion(int progress) {
        CompanionEntity companion = TestHost.summon(server, owner, progress);
        // Moved to x 3.5, it stands three blocks east of the owner at x 0.5, close enough that
        // following does not move it during the item checks.
        companion.snapTo(3.5, 64.0, 0.5, 0.0F, 0.0F);
        return companion;
    }

    @Test
    void hurtAndCalmItEatsFromStorageThenHoldsItsSwordAgain() {
        CompanionEntity companion = companion(3);
        companion.inventory().setStorage(0, new ItemStack(Items.BREAD, 2));
        companion.setHealth(8.0F);
        assertTrue(TestHost.tickUntil(server, 60, () -> companion.getHealth() > 8.0F));
        // One loaf is eaten: bread's nutrition of 5 times 0.75 heals 3.75, taking health from 8 to
        // exactly 11.75, since the wait stops at the first rise.
        assertEquals(8.0F + 5 * 0.75F, companion.getHealth());
        assertEquals(1, companion.inventory().storage(0).getCount());
        assertTrue(companion.getMainHandItem().is(Items.STONE_SWORD));
    }

    @Test
    void aWeaponSelectedWhileAMealIsPendingIsRefusedAndTheMealIsNotDuplicated() {
        CompanionEntity companion = companion(3);
        CompanionInventory inventory = companion.inventory();
        inventory.setStorage(0, new ItemStack(Items.BREAD, 2));
        inventory.setStorage(1, new ItemStack(Items.IRON_SWORD));
        // The bound id pairs slot 0 with the bread now in it; beginUse returns true once that meal
        // is pending.
        assertTrue(inventory.beginUse(CompanionInventory.boundStorageId(0, inventory.storage(0)), ResourceKind.FOOD));
        assertFalse(inventory.equipMainhand(CompanionInventory.boundStorageId(1, inventory.storage(1))));
        inventory.cancelUse();
        // After cancelUse the count is exactly 2 again, so the pending loaf was neither lost nor
        // copied, and the refused sword stayed in slot 1.
        assertEquals(2, inventory.storage(0).getCount());
        assertTrue(inventory.storage(1).is(Items.IRON_SWORD));
        assertTrue(companion.getMainHandItem().is(Items.STONE_SWORD));
    }

    @Test
    void poisonedItDrinksMilkAndKeepsTheBucket() {
        CompanionEntity companion = companion(3);
        companion.inventory().setStorage(0, new ItemStack(Items.MILK_BUCKET));
        // Poison for 900 ticks far outlasts the 60-tick wait, so it can only end early by the
        // companion drinking.
        companion.addEffect(new MobEffectInstance(MobEffects.POISON, 900));
        companion.setHealth(10.0F);
        assertTrue(TestHost.tickUntil(server, 60, () -> !companion.hasEffect(MobEffects.POISON)));
        assertTrue(companion.inventory().storage(0).is(Items.BUCKET), companion.inventory().storage(0).toString());
        assertTrue(companion.getMainHandItem().is(Items.STONE_SWORD));
    }

    @Test
    void aReserveTotemIsReadiedNearDeathAndGoesBackOnceSafe() {
        CompanionEntity companion = companion(5);
        companion.state().setReserveDisabledUntil(0L);
        companion.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        // Health 3 counts as near death; the shield in the offhand must give way to a totem within
        // 10 ticks.
        companion.setHealth(3.0F);
        assertTrue(TestHost.tickUntil(server, 10, () -> companion.getOffhandItem().is(Items.TOTEM_OF_UNDYING)));
        // Readying takes the totem out of the reserve count at the current game time; together
        // with the final check it shows this level-5 companion holds exactly one.
        assertEquals(0, companion.state().reserveCount(ReserveKind.TOTEM, level.getGameTime()));
        TestHost.tick(server, 10);
        assertTrue(companion.getOffhandItem().is(Items.TOTEM_OF_UNDYING), "kept while near death");
        companion.setHealth(companion.getMaxHealth());
        assertTrue(TestHost.tickUntil(server, 10, () -> companion.getOffhandItem().is(Items.SHIELD)));
        assertEquals(1, companion.state().reserveCount(ReserveKind.TOTEM, level.getGameTime()));
    }

    @Test
    void itFeedsAHungryOwnerHealsADyingOneAndShieldsABurningOne() {
        CompanionEntity companion = companion(3);
        companion.inventory().setStorage(0, new ItemStack(Items.BREAD, 3));
        companion.inventory().setStorage(1, PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HEALING));
        companion.inventory().setStorage(2, PotionContents.createItemStack(Items.SPLASH_POTION, Potions.FIRE_RESISTANCE));
        owner.getFoodData().setFoodLevel(8);
        // Food level 8 makes the owner hungry; one loaf lands in the owner's inventory slot 0 and
        // storage drops from 3 to 2.
        assertTrue(TestHost.tickUntil(server, 20, () -> owner.getInventory().getItem(0).is(Items.BREAD)));
        assertEquals(2, companion.inventory().storage(0).getCount());

        // Hunger is filled first so that only the low health of 3 can prompt the next hand-out,
        // the healing splash from slot 1.
        owner.getFoodData().setFoodLevel(20);
        owner.setHealth(3.0F);
        assertTrue(TestHost.tickUntil(server, 40, () -> owner.getHealth() > 3.0F));
        assertTrue(companion.inventory().storage(1).isEmpty());

        owner.setRemainingFireTicks(200);
        assertTrue(TestHost.tickUntil(server, 40, () -> owner.hasEffect(MobEffects.FIRE_RESISTANCE)));
        assertTrue(companion.inventory().storage(2).isEmpty());
    }

    @Test
    void itsHarmingSplashHurtsTheHostileAndSparesTheOwnerBesideIt() {
        CompanionEntity companion = companion(5);
        companion.inventory().setStorage(0, PotionContents.createItemStack(Items.SPLASH_POTION, Potions.HARMING));
        // A wall hides the owner from the creeper that the owner has just struck.
        for (int x = 0; x <= 2; x++) {
            for (int y = 64; y <= 66; y++) level.setBlockAndUpdate(new BlockPos(x, y, 4), Blocks.STONE.defaultBlockState());
        }
        Creeper creeper = EntityType.CREEPER.create(level, EntitySpawnReason.COMMAND);
        creeper.snapTo(3.5, 64.0, 9.5, 0.0F, 0.0F);
        level.addFreshEntity(creeper);
        owner.attack(creeper);
        // Health is read right after the owner's hit, so a lower value at the end comes from what
        // follows, the splash.
        float struck = creeper.getHealth();
        assertTrue(TestHost.tickUntil(server, 20, () -> !potions().isEmpty()));
        // The owner steps up beside the creeper while the potion flies.
        owner.snapTo(6.5, 64.0, 9.5, 0.0F, 0.0F);
        assertTrue(TestHost.tickUntil(server, 40, () -> potions().isEmpty()));
        assertTrue(creeper.getHealth() < struck);
        // Full health of 20, although the owner stood three blocks from the creeper, x 6.5 against
        // 3.5, while the potion flew.
        assertEquals(20.0F, owner.getHealth());
        assertTrue(companion.inventory().storage(0).isEmpty());
    }

    @Test
    void itWearsBetterArmorFromStorageAndStoresTheOldPiece() {
        CompanionEntity companion = companion(3);
        companion.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        companion.inventory().setStorage(4, new ItemStack(Items.IRON_CHESTPLATE));
        assertTrue(TestHost.tickUntil(server, 20, () -> companion.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE)));
        assertTrue(companion.inventory().storage(4).is(Items.LEATHER_CHESTPLATE));
        // Armor 6 comes from the iron chestplate alone, so the leather one no longer counts and
        // nothing else is worn.
        assertEquals(6, companion.getArmorValue());
    }

    @Test
    void itPicksUpAWantedItemUntilItsStorageIsFull() {
        CompanionEntity companion = companion(3);
        TestHost.tick(server, 40);
        // The drop at (5.5, 3.5) lies two blocks east and three south of the companion.
        ItemEntity sword = drop(new ItemStack(Items.IRON_SWORD), 5.5, 3.5);
        assertTrue(TestHost.tickUntil(server, 200, () -> sword.isRemoved()), "dropped after it has settled");
        assertTrue(companion.inventory().storage(0).is(Items.IRON_SWORD));

        // Slot 0 holds the one sword, so full 64-stacks of dirt in every other slot leave no room
        // for a new item.
        for (int slot = 1; slot < companion.inventory().storageSize(); slot++) {
            companion.inventory().setStorage(slot, new ItemStack(Items.DIRT, 64));
        }
        ItemEntity apple = drop(new ItemStack(Items.GOLDEN_APPLE), 5.5, 3.5);
        TestHost.tick(server, 80);
        // Eighty ticks later the golden apple still lies there, matching canInsert refusing it.
        assertTrue(apple.isAlive());
        assertFalse(companion.inventory().canInsert(new ItemStack(Items.GOLDEN_APPLE)));
    }

    private ItemEntity drop(ItemStack stack, double x, double z) {
        ItemEntity item = new ItemEntity(level, x, 64.0, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    private List<ThrownSplashPotion> potions() {
        // The predicate accepts every potion, so an empty list means none is in flight within 32
        // blocks of the owner.
        return level.getEntitiesOfClass(ThrownSplashPotion.class, owner.getBoundingBox().inflate(32.0), potion -> true);
    }
}
