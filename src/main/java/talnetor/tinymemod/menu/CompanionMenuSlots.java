/*
 * Builds the slot lists for CompanionMenu and holds the item rules they enforce. companionSlots
 * returns six one-item equipment slots, in the order weapon, head, chest, legs, boots, offhand,
 * followed by a 3×3 storage grid. playerSlots returns 27 main slots followed by 9 hotbar slots.
 * List order becomes the menu's slot indices, and the position constants are shared with
 * CompanionGuiChrome so drawn wells sit under the slots. The same predicates drive both slot
 * placement and CompanionMenu's shift-click routing.
 */
package talnetor.tinymemod.menu;

import talnetor.tinymemod.entity.ItemPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;

import org.jetbrains.annotations.Nullable;

final class CompanionMenuSlots {
    private static final int STORAGE_SLOT_COUNT = 9;
    /**
     * Pixel positions relative to the GUI's top-left corner.
     */
    static final int STORAGE_X = 115;
    static final int STORAGE_Y = 36;
    static final int PLAYER_X = 7;
    static final int PLAYER_MAIN_Y = 122;
    static final int PLAYER_HOTBAR_Y = 180;
    static final int EQUIPMENT_ARMOR_X = 72;
    static final int EQUIPMENT_WEAPON_X = 124;
    static final int EQUIPMENT_SHIELD_X = 142;
    static final int EQUIPMENT_WEAPON_Y = 96;
    static final int EQUIPMENT_SHIELD_Y = 96;
    static final int EQUIPMENT_HEAD_Y = 14;
    static final int EQUIPMENT_CHEST_Y = 32;
    static final int EQUIPMENT_LEGS_Y = 50;
    static final int EQUIPMENT_BOOTS_Y = 68;

    /**
     * Sprites shown in an empty equipment slot through getNoItemIcon.
     */
    private static final Identifier HELMET_BG = Identifier.withDefaultNamespace("container/slot/helmet");
    private static final Identifier CHEST_BG = Identifier.withDefaultNamespace("container/slot/chestplate");
    private static final Identifier LEGS_BG = Identifier.withDefaultNamespace("container/slot/leggings");
    private static final Identifier BOOTS_BG = Identifier.withDefaultNamespace("container/slot/boots");
    private static final Identifier SWORD_BG = Identifier.withDefaultNamespace("container/slot/sword");
    private static final Identifier SHIELD_BG = Identifier.withDefaultNamespace("container/slot/shield");

    private CompanionMenuSlots() {
    }

    static List<Slot> companionSlots(Container equipment, Container storage) {
        List<Slot> slots = new ArrayList<>();
        // The container index equals the menu slot index for 0–5, which CompanionMenu's hard-coded
        // ranges rely on.
        slots.add(functionalSlot(equipment, 0,
                EQUIPMENT_WEAPON_X, EQUIPMENT_WEAPON_Y, CompanionMenuSlots::isAllowedWeapon, 1, SWORD_BG));
        slots.add(functionalSlot(equipment, 1,
                EQUIPMENT_ARMOR_X, EQUIPMENT_HEAD_Y, stack -> CompanionMenuSlots.isArmorForSlot(stack, 1),
                1, HELMET_BG));
        slots.add(functionalSlot(equipment, 2,
                EQUIPMENT_ARMOR_X, EQUIPMENT_CHEST_Y, stack -> CompanionMenuSlots.isArmorForSlot(stack, 2),
                1, CHEST_BG));
        slots.add(functionalSlot(equipment, 3,
                EQUIPMENT_ARMOR_X, EQUIPMENT_LEGS_Y, stack -> CompanionMenuSlots.isArmorForSlot(stack, 3),
                1, LEGS_BG));
        slots.add(functionalSlot(equipment, 4,
                EQUIPMENT_ARMOR_X, EQUIPMENT_BOOTS_Y, stack -> CompanionMenuSlots.isArmorForSlot(stack, 4),
                1, BOOTS_BG));
        slots.add(functionalSlot(equipment, 5,
                EQUIPMENT_SHIELD_X, EQUIPMENT_SHIELD_Y, CompanionMenuSlots::isOffhandItem, 1, SHIELD_BG));

        // i maps to column i % 3 and row i / 3. For example, i = 5 lands in column 2, row 1.
        for (int i = 0; i < STORAGE_SLOT_COUNT; i++) {
            int col = i % 3;
            int row = i / 3;
            slots.add(new Slot(storage, i, STORAGE_X + col * CompanionScreenLayout.SLOT_STEP,
                    STORAGE_Y + row * CompanionScreenLayout.SLOT_STEP));
        }
        return slots;
    }

    static List<Slot> playerSlots(Inventory playerInventory) {
        List<Slot> slots = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9–35 hold the main grid. Row 2, column 8 gives 8 + 18 +
                // 9 = 35.
                slots.add(new Slot(
                        playerInventory,
                        col + row * 9 + 9,
                        PLAYER_X + col * CompanionScreenLayout.SLOT_STEP,
                        PLAYER_MAIN_Y + row * CompanionScreenLayout.SLOT_STEP
                ));
            }
        }
        // Hotbar slots use player inventory indices 0–8 and are added after the main grid, so they
        // take menu indices 42–50.
        for (int col = 0; col < 9; col++) {
            slots.add(new Slot(playerInventory, col, PLAYER_X + col * CompanionScreenLayout.SLOT_STEP,
                    PLAYER_HOTBAR_Y));
        }
        return slots;
    }

    private static Slot functionalSlot(
            Container inventory,
            int index,
            int x,
            int y,
            Predicate<ItemStack> canInsert,
            int maxCount,
            @Nullable Identifier background
    ) {
        return new Slot(inventory, index, x, y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Both the slot's predicate and the container's own canPlaceItem must accept the
                // stack.
                return canInsert.test(stack) && inventory.canPlaceItem(this.index, stack);
            }

            @Override
            public int getMaxStackSize() {
                // Equipment slots are built with 1 here, capping each at a single item regardless
                // of the stack's own limit.
                return maxCount;
            }

            @Override
            public Identifier getNoItemIcon() {
                // May be null, in which case the empty slot shows no sprite.
                return background;
            }
        };
    }

    static boolean isAllowedWeapon(ItemStack stack) {
        return ItemPolicy.isCombatWeapon(stack);
    }

    static boolean isOffhandItem(ItemStack stack) {
        // Null and empty stacks are refused before any item check.
        if (stack == null || stack.isEmpty()) return false;
        // Accepts any ShieldItem subclass or a totem of undying; nothing else fits the offhand
        // slot.
        return stack.getItem() instanceof ShieldItem || stack.is(Items.TOTEM_OF_UNDYING);
    }

    /**
     * Slot numbers 1–4 are the equipment indices for head, chest, legs and boots; any other number
     * returns false.
     */
    static boolean isArmorForSlot(ItemStack stack, int slot) {
        if (stack == null || stack.isEmpty()) return false;
        return switch (slot) {
            case 1 -> stack.is(ItemTags.HEAD_ARMOR);
            case 2 -> stack.is(ItemTags.CHEST_ARMOR);
            case 3 -> stack.is(ItemTags.LEG_ARMOR);
            case 4 -> stack.is(ItemTags.FOOT_ARMOR);
            default -> false;
        };
    }
}
