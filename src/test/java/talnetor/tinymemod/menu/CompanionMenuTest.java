/*
 * Drives taming and the owner's menu through the player's right click, as a player would. wild
 * builds a naturally spawned companion, which the tests find holding a stone sword. tamed tames a
 * companion with an iron sword and ticks once, so later clicks by the same owner open the menu
 * instead. The tests cover which swords tame, how the menu routes gear by quick-move and by hand
 * clicks on the client screen, the menu closing at a distance, and the hold button.
 */
package talnetor.tinymemod.menu;

import org.junit.jupiter.api.Test;
import talnetor.tinymemod.TestHost;
import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Taming a wild companion and the owner's menu, through the player's right click. */
class CompanionMenuTest {
    @Test
    void aGoodSwordTamesAWildCompanionAndItsOldWeaponGoesToStorage() {
        MinecraftServer server = TestHost.server();
        ServerPlayer alex = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = wild(server, 2.5, 0.5);
        // The player holds two swords, but taming takes exactly one, so the player keeps one and
        // the companion holds a single sword.
        alex.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD, 2));

        assertEquals(InteractionResult.SUCCESS, alex.interactOn(companion, InteractionHand.MAIN_HAND));
        assertEquals(1, alex.getMainHandItem().getCount());
        assertTrue(companion.getMainHandItem().is(Items.IRON_SWORD));
        assertEquals(1, companion.getMainHandItem().getCount());
        // The replaced stone sword goes into the companion's storage.
        assertTrue(holds(companion.storageContainer(), Items.STONE_SWORD));
        // A freshly tamed companion is not ordered to sit.
        assertTrue(companion.isOwner(alex) && companion.isTame() && !companion.isOrderedToSit());
    }

    @Test
    void weakOffHandOrWornSwordsAndOtherOwnersAreRefused() {
        MinecraftServer server = TestHost.server();
        ServerPlayer alex = TestHost.join(server, "Alex", 0.5, 0.5);
        ServerPlayer bob = TestHost.join(server, "Bob", 0.5, 2.5);
        CompanionEntity companion = wild(server, 2.5, 0.5);

        // A wooden sword is refused with PASS. A diamond sword in the off hand is refused with
        // FAIL.
        alex.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_SWORD));
        assertEquals(InteractionResult.PASS, alex.interactOn(companion, InteractionHand.MAIN_HAND));
        alex.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        alex.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.DIAMOND_SWORD));
        assertEquals(InteractionResult.FAIL, alex.interactOn(companion, InteractionHand.OFF_HAND));
        // One point of durability is left. A netherite sword this worn does not tame, and the very
        // same stack object stays in the player's hand.
        ItemStack worn = new ItemStack(Items.NETHERITE_SWORD);
        worn.setDamageValue(worn.getMaxDamage() - 1);
        alex.setItemInHand(InteractionHand.MAIN_HAND, worn);
        alex.interactOn(companion, InteractionHand.MAIN_HAND);
        assertFalse(companion.isTame());
        assertTrue(companion.getMainHandItem().is(Items.STONE_SWORD) && alex.getMainHandItem() == worn);

        // Bob in creative mode tames with a diamond sword and still holds a diamond sword
        // afterwards.
        bob.getAbilities().instabuild = true;
        bob.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        assertEquals(InteractionResult.SUCCESS, bob.interactOn(companion, InteractionHand.MAIN_HAND));
        assertTrue(companion.isOwner(bob) && bob.getMainHandItem().is(Items.DIAMOND_SWORD));
        // Once Bob owns the companion, Alex's click fails, changes nothing, and opens no menu for
        // Alex.
        alex.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        assertEquals(InteractionResult.FAIL, alex.interactOn(companion, InteractionHand.MAIN_HAND));
        assertTrue(companion.isOwner(bob) && companion.getMainHandItem().is(Items.DIAMOND_SWORD));
        assertNull(alex.containerMenu);
    }

    @Test
    void theOwnersMenuMovesItemsByShiftClickOrByHandAndClosesFarAway() {
        MinecraftServer server = TestHost.server();
        ServerPlayer alex = TestHost.joinWithClient(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = tamed(server, alex);
        // Player inventory slots 9 to 13 are the first row above the hotbar.
        alex.getInventory().setItem(9, new ItemStack(Items.DIAMOND_HELMET));
        alex.getInventory().setItem(10, new ItemStack(Items.SHIELD));
        alex.getInventory().setItem(11, new ItemStack(Items.DIAMOND_SWORD));
        alex.getInventory().setItem(12, new ItemStack(Items.DIRT, 5));
        alex.getInventory().setItem(13, new ItemStack(Items.DIAMOND_BOOTS));

        // The owner clicking a companion that is already tame opens its menu.
        assertEquals(InteractionResult.SUCCESS, alex.interactOn(companion, InteractionHand.MAIN_HAND));
        CompanionMenu menu = assertInstanceOf(CompanionMenu.class, alex.containerMenu);
        // Menu slots 15 to 18 are inventory slots 9 to 12. Quick-moving them sends the helmet to
        // the head slot and the shield to the off hand. The diamond sword goes to storage while
        // the iron sword stays in the main hand, and the dirt goes to storage. The boots are left
        // in place for the clicks by hand.
        for (int slot = 15; slot < 19; slot++) menu.clicked(slot, 0, ClickType.QUICK_MOVE, alex);
        assertTrue(companion.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        assertTrue(companion.getOffhandItem().is(Items.SHIELD));
        assertTrue(companion.getMainHandItem().is(Items.IRON_SWORD));
        assertTrue(holds(companion.storageContainer(), Items.DIAMOND_SWORD));
        assertTrue(holds(companion.storageContainer(), Items.DIRT));
        // Menu slot 1 holds the head item, and quick-moving it returns the helmet to the player's
        // inventory.
        menu.clicked(1, 0, ClickType.QUICK_MOVE, alex);
        assertTrue(companion.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).isEmpty());
        assertTrue(holds(alex.getInventory(), Items.DIAMOND_HELMET));
        // By hand, with the panel's corner at (72, 18) in the 320x240 window: the boots' slot, then head, then feet.
        Minecraft.getInstance().screen.mouseClicked(new MouseButtonEvent(152, 141, 0), false);
        Minecraft.getInstance().screen.mouseClicked(new MouseButtonEvent(145, 33, 0), false);
        // The head slot refuses the boots, so they stay on the cursor until the feet slot takes
        // them.
        assertTrue(menu.getCarried().is(Items.DIAMOND_BOOTS));
        Minecraft.getInstance().screen.mouseClicked(new MouseButtonEvent(145, 87, 0), false);
        assertTrue(menu.getCarried().isEmpty()
                && companion.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.FEET).is(Items.DIAMOND_BOOTS));

        // A move of about 12 blocks closes both the server menu and the client copy within one
        // tick.
        alex.teleportTo(12.5, 64.0, 0.5);
        TestHost.tick(server, 1);
        assertNull(alex.containerMenu);
        assertNull(alex.clientMenu());
    }

    @Test
    void theHoldButtonKeepsTheCompanionInPlaceUntilClickedAgain() {
        MinecraftServer server = TestHost.server();
        ServerPlayer alex = TestHost.join(server, "Alex", 0.5, 0.5);
        CompanionEntity companion = tamed(server, alex);
        alex.interactOn(companion, InteractionHand.MAIN_HAND);
        // clientMenu is the client side's copy of the menu, used to check that the sitting state
        // reaches the client.
        CompanionMenu client = (CompanionMenu) alex.clientMenu();

        // Button 0 toggles holding. One tick is enough for both the companion and the client menu
        // to show it sitting.
        assertTrue(alex.containerMenu.clickMenuButton(alex, 0));
        TestHost.tick(server, 1);
        assertTrue(companion.isOrderedToSit() && client.isSitting());
        Vec3 held = companion.position();
        // The owner moves about 5.7 blocks from where the companion is held, and over 60 ticks the
        // companion does not move at all.
        alex.teleportTo(6.5, 64.0, 4.5);
        TestHost.tick(server, 60);
        assertEquals(held, companion.position());
        assertTrue(alex.containerMenu.clickMenuButton(alex, 0));
        // The second click releases it. Starting from a squared distance of about 32, it must get
        // below about 28 within 60 ticks, which is roughly half a block closer.
        TestHost.tick(server, 60);
        assertFalse(companion.isOrderedToSit() || client.isSitting());
        assertTrue(companion.distanceToSqr(alex) < held.distanceToSqr(alex.position()) - 4.0);
    }

    private static CompanionEntity wild(MinecraftServer server, double x, double z) {
        CompanionEntity companion = CompanionEntity.TYPE.create(server.overworld(), EntitySpawnReason.NATURAL);
        companion.snapTo(x, 64.0, z, 0.0F, 0.0F);
        // A DifficultyInstance of 1.0 and the NATURAL reason make it start as a wild spawn would,
        // with no spawn group data.
        companion.finalizeSpawn(server.overworld(), new DifficultyInstance(1.0F), EntitySpawnReason.NATURAL, null);
        server.overworld().addFreshEntity(companion);
        return companion;
    }

    private static CompanionEntity tamed(MinecraftServer server, ServerPlayer owner) {
        CompanionEntity companion = wild(server, owner.getX() + 2.0, owner.getZ());
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        owner.interactOn(companion, InteractionHand.MAIN_HAND);
        TestHost.tick(server, 1);
        return companion;
    }

    private static boolean holds(Container container, Item item) {
        // Scans every slot and returns on the first match, so any count of the item counts.
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).is(item)) return true;
        return false;
    }
}
