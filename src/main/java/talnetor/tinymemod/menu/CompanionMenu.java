/*
 * Server and client sides of the companion inventory container. The server constructor wraps the
 * entity's own equipment and storage containers and its menu data. The client constructor receives
 * only the entity id from the extended menu type and uses empty local containers plus a one-value
 * data holder that vanilla syncing fills. Both add the data slot, then 15 companion slots, then 36
 * player slots, so indices match on both sides: 0–5 equipment, 6–14 storage, 15–41 player main,
 * 42–50 hotbar. register must run before either constructor, because type() throws while it is
 * unset.
 */
package talnetor.tinymemod.menu;

import talnetor.tinymemod.entity.CompanionEntity;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class CompanionMenu extends AbstractContainerMenu {
    /**
     * Set once by register; type() reads it during construction.
     */
    private static MenuType<CompanionMenu> type;
    private static final int EQUIPMENT_SLOT_COUNT = 6;
    private static final int STORAGE_SLOT_COUNT = 9;
    private static final int COMPANION_SLOT_COUNT = 15;
    private static final int PLAYER_MAIN_COUNT = 27;
    private static final int PLAYER_HOTBAR_COUNT = 9;
    /**
     * Start/end pairs are half-open, the form moveItemStackTo takes. Storage covers 6 to 14, and
     * the end of one range is the start of the next.
     */
    private static final int STORAGE_START = 6;
    private static final int STORAGE_END = 15;
    private static final int PLAYER_MAIN_START = 15;
    private static final int PLAYER_MAIN_END = 42;
    private static final int PLAYER_HOTBAR_START = 42;
    private static final int PLAYER_HOTBAR_END = 51;

    /**
     * Null on the client copy; stillValid and clickMenuButton use this to tell the two sides
     * apart.
     */
    @Nullable private final CompanionEntity entity;
    /**
     * Captured when the menu opens; stillValid compares players against this value rather than the
     * entity's current owner.
     */
    @Nullable private final UUID ownerUuid;
    private final Container equipmentInventory;
    private final Container storageInventory;
    private final ContainerData propertyDelegate;
    private final int entityId;

    public static void register() {
        // Repeat calls return early, so the menu type is registered at most once.
        if (type != null) return;
        // The INT codec carries the entity id returned by the provider's getScreenOpeningData. The
        // client factory receives it as its third argument.
        type = Registry.register(
                BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("tinymemod", "companion_menu"),
                new ExtendedMenuType<>(
                        (syncId, playerInventory, entityId) -> new CompanionMenu(syncId, playerInventory, entityId),
                        ByteBufCodecs.INT
                )
        );
    }

    public static MenuType<CompanionMenu> type() {
        return Objects.requireNonNull(type, "companion menu not registered");
    }

    public CompanionMenu(int syncId, Inventory playerInventory, int entityId) {
        super(type(), syncId);
        this.entity = null;
        this.ownerUuid = null;
        this.entityId = entityId;
        this.equipmentInventory = new SimpleContainer(EQUIPMENT_SLOT_COUNT);
        this.storageInventory = new SimpleContainer(STORAGE_SLOT_COUNT);
        // A single value: the sitting flag, 1 or 0, written by the server and mirrored here by
        // data syncing.
        this.propertyDelegate = new SimpleContainerData(1);
        addDataSlots(propertyDelegate);

        // Companion slots must be added before player slots, or the index ranges used by
        // quickMoveStack would point at the wrong slots.
        addCompanionSlots();
        addPlayerSlots(playerInventory);
    }

    public CompanionMenu(int syncId, Inventory playerInventory, CompanionEntity entity) {
        super(type(), syncId);
        this.entity = entity;
        this.ownerUuid = entity.ownerSnapshot().ownerUuid();
        this.entityId = entity.getId();
        this.equipmentInventory = entity.equipmentContainer();
        this.storageInventory = entity.storageContainer();
        this.propertyDelegate = entity.menuData();
        addDataSlots(propertyDelegate);

        addCompanionSlots();
        addPlayerSlots(playerInventory);
    }

    public boolean isSitting() {
        // Any non-zero value counts as sitting. On the client, this is the last value synced from
        // the server.
        return propertyDelegate.get(0) != 0;
    }

    public int entityId() {
        return entityId;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no entity to check, so it never closes itself; the server copy
        // decides.
        if (entity == null) return true;
        // The menu closes if the owner is unknown, the entity has died or is no longer tame, or
        // the player is not the owner.
        if (player == null || ownerUuid == null || !entity.isAlive() || !entity.isTame()) return false;
        if (!ownerUuid.equals(player.getUUID())) return false;
        // The squared distance is compared with 8*8 = 64, which allows up to 8 blocks without a
        // square root.
        return player.distanceToSqr(entity) <= 8.0 * 8.0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejected on the client copy and for anyone failing stillValid, so only the server
        // toggles sitting.
        if (entity == null || !stillValid(player)) return false;
        if (id == 0) {
            // The next state is taken from the entity's own sit order, not the synced flag.
            // Writing the flag afterwards updates the client's button label.
            boolean nextSitting = !entity.isOrderedToSit();
            entity.setHoldingPosition(nextSitting);
            propertyDelegate.set(0, nextSitting ? 1 : 0);
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // An index outside the 51 slots yields EMPTY instead of an exception.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // A companion slot (0–14) empties into the player range 15–50. Passing true fills from the
        // end, so the hotbar is tried before the main inventory.
        if (index < PLAYER_MAIN_START) {
            if (!moveItemStackTo(stack, PLAYER_MAIN_START, PLAYER_HOTBAR_END, true)) return ItemStack.EMPTY;
        } else {
            // Player -> companion. Priority: equipment if fits, then storage, then hotbar->backpack swap.
            if (!movePlayerStackToCompanion(stack)) {
                // Fallback: between hotbar and backpack.
                if (index < PLAYER_HOTBAR_START) {
                    if (!moveItemStackTo(stack, PLAYER_HOTBAR_START, PLAYER_HOTBAR_END, false)) return ItemStack.EMPTY;
                } else {
                    if (!moveItemStackTo(stack, PLAYER_MAIN_START, PLAYER_MAIN_END, false)) return ItemStack.EMPTY;
                }
            }
        }

        // An empty source is cleared through setByPlayer; a partially moved stack only marks the
        // slot changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // If nothing moved, EMPTY tells the caller the transfer is over. Otherwise the pre-move
        // copy is returned; for example, 20 of 64 moved leaves 44 in the slot and returns the
        // 64-count copy.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    /** Try to push a player inventory stack into companion equipment/storage. */
    private boolean movePlayerStackToCompanion(ItemStack stack) {
        // Equipment: armor first (head, chest, legs, feet), then weapon, then offhand.
        if (CompanionMenuSlots.isArmorForSlot(stack, 1)
                && moveItemStackTo(stack, 1, 2, false)) return true;
        // Each armor check admits only its own tag, so a chestplate can only reach slot 2.
        // moveItemStackTo also respects the slot's mayPlace and one-item limit, so an occupied
        // slot fails and falls through to the next option.
        if (CompanionMenuSlots.isArmorForSlot(stack, 2)
                && moveItemStackTo(stack, 2, 3, false)) return true;
        if (CompanionMenuSlots.isArmorForSlot(stack, 3)
                && moveItemStackTo(stack, 3, 4, false)) return true;
        if (CompanionMenuSlots.isArmorForSlot(stack, 4)
                && moveItemStackTo(stack, 4, 5, false)) return true;
        // Equipment slots hold one item, so at most one item moves here. A successful move still
        // returns true while the rest of the stack stays in the player slot.
        if (CompanionMenuSlots.isAllowedWeapon(stack)
                && moveItemStackTo(stack, 0, 1, false)) return true;
        if (CompanionMenuSlots.isOffhandItem(stack)
                && moveItemStackTo(stack, 5, 6, false)) return true;
        // Fallback: storage.
        return moveItemStackTo(stack, STORAGE_START, STORAGE_END, false);
    }

    /** Adds the companion slots in the index order {@link #quickMoveStack} relies on. */
    private void addCompanionSlots() {
        CompanionMenuSlots.companionSlots(equipmentInventory, storageInventory)
                .forEach(this::addSlot);
    }

    private void addPlayerSlots(Inventory playerInventory) {
        CompanionMenuSlots.playerSlots(playerInventory)
                .forEach(this::addSlot);
    }
}
