/*
 * Keeps a companion's nine storage slots and coordinates them with the entity's equipment slots
 * and an abstract reserve held by CompanionState. Callers address items with string ids of the
 * form "storage:N", "equipment:<slot name>" or "reserve:<KIND>", optionally bound to a stack
 * fingerprint after '@'. Location.parse turns an id into a location, and matchesBinding rejects
 * stale ids. Single units move out through takeOne and back through refund, and a use runs
 * beginUse, then completeUse or cancelUse, with pendingUse holding the parked mainhand in between.
 * Two Container views expose equipment and storage to menus, and changes bump a revision counter
 * that callers can poll.
 */
package talnetor.tinymemod.entity;

import talnetor.tinymemod.mind.BehaviorModel.ResourceId;
import talnetor.tinymemod.mind.BehaviorModel.ResourceKind;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.jetbrains.annotations.Nullable;

public final class CompanionInventory {
    /**
     * Location.parse rejects storage indexes outside 0 to 8, and StorageView reports this size.
     */
    public static final int STORAGE_SIZE = 9;

    private final CompanionEntity entity;
    /**
     * Empty slots hold ItemStack.EMPTY, never null; the methods here put EMPTY back whenever a
     * slot is emptied.
     */
    private final NonNullList<ItemStack> storage = NonNullList.withSize(STORAGE_SIZE, ItemStack.EMPTY);
    private final Container equipmentView = new EquipmentView();
    private final Container storageView = new StorageView();
    /**
     * Non-null from beginUse until completeUse or cancelUse. While it is set, equipMainhand and
     * exchangeStorageWithEquipment refuse, and EquipmentView hides and locks the mainhand.
     */
    private PendingUse pendingUse;
    /**
     * Non-null while the offhand shows a reserve copy placed by materializeReserveTotem;
     * parkedOffhand holds what the offhand had before.
     */
    private CompanionState.ReserveKind reserveOffhandKind;
    private ItemStack parkedOffhand = ItemStack.EMPTY;
    /**
     * Only ever incremented here, so callers can compare two readings to detect a change.
     */
    private long revision;

    public CompanionInventory(CompanionEntity entity) {
        this.entity = Objects.requireNonNull(entity, "entity");
    }

    public Container equipmentView() {
        return equipmentView;
    }

    public Container storageView() {
        return storageView;
    }

    public int storageSize() {
        return STORAGE_SIZE;
    }

    public long revision() {
        return revision;
    }

    /**
     * Returns the live slot stack, not a copy, so changing it alters storage without bumping
     * revision.
     */
    public ItemStack storage(int slot) {
        return validStorage(slot) ? storage.get(slot) : ItemStack.EMPTY;
    }

    /**
     * Stores a copy, so later changes to the caller's stack do not reach storage; out-of-range
     * slots are ignored silently.
     */
    public void setStorage(int slot, ItemStack stack) {
        if (!validStorage(slot)) {
            return;
        }
        storage.set(slot, copyOrEmpty(stack));
        revision++;
    }

    /**
     * Splits at most the slot's count: asking for 5 from a stack of 16 returns 5 and leaves 11,
     * and Integer.MAX_VALUE empties the slot.
     */
    public ItemStack takeStorage(int slot, int amount) {
        if (!validStorage(slot) || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack current = storage.get(slot);
        if (current.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = current.split(Math.min(amount, current.getCount()));
        // split leaves the live stack at count zero; the shared EMPTY constant replaces it so the
        // slot reads as empty.
        if (current.isEmpty()) {
            storage.set(slot, ItemStack.EMPTY);
        }
        revision++;
        return taken;
    }

    /** Inserts into storage only; equipment and the reserve slot are not inventory. */
    public ItemStack insert(ItemStack supplied) {
        // Works on a copy, so the caller's stack is never shrunk; the return value is whatever did
        // not fit.
        ItemStack remaining = copyOrEmpty(supplied);
        if (remaining.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The first pass tops up matching stacks, so partial stacks fill before any empty slot is
        // taken. For example, 20 arrows with one slot at 60 of 64: 4 merge here and 16 go to the
        // first empty slot.
        for (int i = 0; i < STORAGE_SIZE && !remaining.isEmpty(); i++) {
            ItemStack slot = storage.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
                int moved = Math.min(remaining.getCount(), slot.getMaxStackSize() - slot.getCount());
                if (moved > 0) {
                    slot.grow(moved);
                    remaining.shrink(moved);
                    revision++;
                }
            }
        }
        for (int i = 0; i < STORAGE_SIZE && !remaining.isEmpty(); i++) {
            if (storage.get(i).isEmpty()) {
                // Each empty slot takes at most one full stack, so 100 of a 64-stackable item
                // fills one slot with 64 and the next with 36.
                int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                storage.set(i, remaining.copyWithCount(moved));
                remaining.shrink(moved);
                revision++;
            }
        }
        return remaining;
    }

    public boolean canInsert(ItemStack supplied) {
        if (supplied == null || supplied.isEmpty()) {
            return true;
        }
        // Counts space the same way insert fills it, without changing anything, and stops as soon
        // as the supplied count is covered.
        int capacity = 0;
        for (ItemStack slot : storage) {
            if (slot.isEmpty()) {
                capacity += supplied.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(slot, supplied)) {
                // Math.max keeps an overfull slot from subtracting from the capacity of the other
                // slots.
                capacity += Math.max(0, slot.getMaxStackSize() - slot.getCount());
            }
            if (capacity >= supplied.getCount()) {
                return true;
            }
        }
        return false;
    }

    /** Reads without removing; missing or mismatched resources return empty. */
    public Optional<ItemStack> stack(ResourceId id) {
        // parse removes the '@' binding itself. Reserve ids yield a freshly built stack from
        // reserveStack rather than anything stored.
        Location location = Location.parse(id);
        if (location == null) {
            return Optional.empty();
        }
        ItemStack found = switch (location.kind) {
            case STORAGE -> storage(location.slot);
            case EQUIPMENT -> entity.getItemBySlot(location.equipment);
            case RESERVE -> reserveStack(location.reserve);
        };
        // A storage hit is the live slot stack, so the caller must not change it.
        return found.isEmpty() || !matchesBinding(id, found) ? Optional.empty() : Optional.of(found);
    }

    /** Removes one unit from its original location and returns the rollback token. */
    @Nullable
    public Token takeOne(ResourceId id) {
        Location location = Location.parse(id);
        if (location == null) {
            return null;
        }
        return switch (location.kind) {
            case STORAGE -> {
                // The binding is checked before anything is taken, so a stale id fails without
                // touching the slot.
                if (!matchesBinding(id, storage(location.slot))) {
                    yield null;
                }
                ItemStack one = takeStorage(location.slot, 1);
                yield one.isEmpty() ? null : new Token(id, one, location, false);
            }
            case EQUIPMENT -> {
                ItemStack current = entity.getItemBySlot(location.equipment);
                if (current.isEmpty()) {
                    yield null;
                }
                if (!matchesBinding(id, current)) {
                    yield null;
                }
                // split(1) shrinks the equipment stack, and setItemSlot then writes it back, or
                // EMPTY once the last unit is gone.
                ItemStack one = current.split(1);
                entity.setItemSlot(location.equipment, current.isEmpty() ? ItemStack.EMPTY : current);
                revision++;
                yield new Token(id, one, location, false);
            }
            case RESERVE -> {
                // No item is removed here; CompanionState.takeReserve decides at the current game
                // time. The token carries a fresh reserve stack and reserveDebit, so refund
                // returns the reserve instead of placing an item.
                long now = entity.level().getGameTime();
                yield !entity.state().takeReserve(location.reserve, now)
                        ? null
                        : new Token(id, reserveStack(location.reserve), location, true);
            }
        };
    }

    /** Restores a token to its original location, with safe overflow/drop fallback. */
    public boolean refund(@Nullable Token token) {
        if (token == null || token.stack.isEmpty()) {
            return false;
        }
        Location location = token.location;
        // Reserve debits are undone with returnReserve alone; no item is placed.
        if (token.reserveDebit) {
            entity.state().returnReserve(location.reserve);
            return true;
        }
        if (location.kind == LocationKind.STORAGE) {
            ItemStack current = storage(location.slot);
            if (current.isEmpty()) {
                setStorage(location.slot, token.stack);
                return true;
            }
            // Merges only when the whole token fits. For example, 63 of 64 plus one unit succeeds,
            // but 64 of 64 falls through to the fallback below.
            if (ItemStack.isSameItemSameComponents(current, token.stack)
                    && current.getCount() + token.stack.getCount() <= current.getMaxStackSize()) {
                current.grow(token.stack.getCount());
                revision++;
                return true;
            }
        } else if (location.kind == LocationKind.EQUIPMENT) {
            ItemStack current = entity.getItemBySlot(location.equipment);
            if (current.isEmpty()) {
                entity.setItemSlot(location.equipment, token.stack.copy());
                revision++;
                return true;
            }
            if (ItemStack.isSameItemSameComponents(current, token.stack)
                    && current.getCount() + token.stack.getCount() <= current.getMaxStackSize()) {
                current.grow(token.stack.getCount());
                revision++;
                return true;
            }
        }
        // Fallback when the original slot is taken by another item or is full, and for reserve
        // locations without a debit. The unit goes to any storage slot, and anything left over is
        // dropped at the entity, so the result is still true.
        ItemStack leftover = insert(token.stack);
        if (!leftover.isEmpty()) {
            drop(leftover);
        }
        return true;
    }

    /**
     * Makes an item the active mainhand selection without discarding a previous
     * mainhand: storage swaps two stacks atomically, while an offhand item is
     * only eligible if it was an ordinary offhand item rather than reserve-owned.
     */
    public boolean equipMainhand(ResourceId id) {
        Location location = Location.parse(id);
        // While a use is pending, the mainhand holds the unit in use and must not be replaced.
        if (location == null || pendingUse != null) {
            return false;
        }
        if (location.kind == LocationKind.EQUIPMENT
                && location.equipment == EquipmentSlot.MAINHAND) {
            // Already in the mainhand: only the binding is checked and nothing moves.
            return matchesBinding(id, entity.getMainHandItem());
        }
        if (location.kind == LocationKind.EQUIPMENT
                && location.equipment == EquipmentSlot.OFFHAND) {
            // Both stacks are copied before either slot is written, so the two setItemSlot calls
            // swap them rather than aliasing one stack.
            ItemStack selected = entity.getOffhandItem().copy();
            // Refuses while the offhand shows a reserve copy, so that copy cannot become an
            // ordinary mainhand item.
            if (selected.isEmpty() || reserveOffhandKind != null
                    || !matchesBinding(id, selected)) {
                return false;
            }
            ItemStack previous = entity.getMainHandItem().copy();
            entity.setItemSlot(EquipmentSlot.MAINHAND, selected);
            entity.setItemSlot(EquipmentSlot.OFFHAND, previous);
            revision++;
            return true;
        }
        if (location.kind != LocationKind.STORAGE) {
            return false;
        }
        ItemStack selected = storage(location.slot);
        if (selected.isEmpty() || !matchesBinding(id, selected)) {
            return false;
        }
        // The previous mainhand goes into the emptied storage slot, and setStorage bumps revision.
        // An empty mainhand simply leaves the slot empty.
        ItemStack previous = entity.getMainHandItem().copy();
        entity.setItemSlot(EquipmentSlot.MAINHAND, selected.copy());
        setStorage(location.slot, previous);
        return true;
    }

    /** Atomically exchanges one storage stack with one non-hand equipment slot. */
    public boolean exchangeStorageWithEquipment(ResourceId id, EquipmentSlot slot) {
        Location location = Location.parse(id);
        // Hand slots are rejected; only the other equipment slots can be exchanged here.
        if (location == null || location.kind != LocationKind.STORAGE || slot == null
                || slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND
                || pendingUse != null) {
            return false;
        }
        ItemStack selected = storage(location.slot);
        if (selected.isEmpty() || !matchesBinding(id, selected)) {
            return false;
        }
        ItemStack previous = entity.getItemBySlot(slot).copy();
        entity.setItemSlot(slot, selected.copy());
        // Writes storage directly rather than through setStorage; revision is bumped once on the
        // next line. previous is a copy, so storage and the entity never share a stack.
        storage.set(location.slot, previous);
        revision++;
        return true;
    }

    /**
     * Starts using a one-unit copy; unless the item is already in the mainhand,
     * the unit is taken from its source and the previous mainhand is parked.
     */
    public boolean beginUse(ResourceId id, ResourceKind kind) {
        if (pendingUse != null) {
            // Calling again with the same id reports success, so repeated starts are harmless; any
            // other id fails while a use is pending.
            return pendingUse.resourceId().equals(id);
        }
        Location location = Location.parse(id);
        if (location == null) {
            return false;
        }
        if (location.kind == LocationKind.EQUIPMENT
                && location.equipment == EquipmentSlot.MAINHAND) {
            // Mainhand source: nothing is taken or parked, and the use records an empty parked
            // stack, so completeUse only clears the state.
            ItemStack active = entity.getMainHandItem();
            if (active.isEmpty() || !matchesBinding(id, active)
                    || ItemPolicy.resourceKind(active) != kind) {
                return false;
            }
            pendingUse = new PendingUse(id, kind, location, active.copyWithCount(1),
                    ItemStack.EMPTY, false, false);
            return true;
        }
        Token token = takeOne(id);
        if (token == null) {
            return false;
        }
        // The unit is already out of its source, so a kind mismatch refunds it before failing.
        if (ItemPolicy.resourceKind(token.stack) != kind) {
            refund(token);
            return false;
        }
        // The previous mainhand is parked in the PendingUse, and the hand receives a single unit,
        // even when the source stack held more.
        ItemStack parked = entity.getMainHandItem().copy();
        entity.setItemSlot(EquipmentSlot.MAINHAND, token.stack.copyWithCount(1));
        pendingUse = new PendingUse(id, kind, token.location, token.stack.copyWithCount(1),
                parked, token.reserveDebit, false);
        return true;
    }

    public void completeUse() {
        PendingUse use = pendingUse;
        if (use == null) {
            return;
        }
        // Fast path: nothing parked, no reserve debit and a non-storage source, so the mainhand is
        // left as the use left it.
        if (use.parkedMainhand.isEmpty() && !use.reserveDebit
                && use.location.kind() != LocationKind.STORAGE) {
            pendingUse = null;
            revision++;
            return;
        }
        ItemStack remainder = entity.getMainHandItem().copy();
        // A different item left in the hand goes to storage or is dropped. A remainder identical
        // to the used unit is simply overwritten by the parked stack on the next step.
        if (!remainder.isEmpty() && !ItemStack.isSameItemSameComponents(remainder, use.usedStack)) {
            ItemStack leftover = insert(remainder);
            if (!leftover.isEmpty()) {
                drop(leftover);
            }
        }
        entity.setItemSlot(EquipmentSlot.MAINHAND, use.parkedMainhand.copy());
        pendingUse = null;
        revision++;
    }

    public void cancelUse() {
        PendingUse use = pendingUse;
        if (use == null) {
            return;
        }
        // ordinaryMainhand means the use began on the mainhand itself and nothing was moved, so
        // there is nothing to undo.
        boolean ordinaryMainhand = use.location.kind() == LocationKind.EQUIPMENT
                && use.location.equipment() == EquipmentSlot.MAINHAND && use.parkedMainhand.isEmpty();
        boolean bufferedMainhand = use.location.kind() == LocationKind.EQUIPMENT
                && use.location.equipment() == EquipmentSlot.MAINHAND && !use.parkedMainhand.isEmpty();
        // With a mainhand id but a parked stack present, the unit goes to storage, because the
        // mainhand is about to receive the parked stack.
        if (bufferedMainhand) {
            ItemStack leftover = insert(use.usedStack);
            if (!leftover.isEmpty()) {
                drop(leftover);
            }
        } else if (!ordinaryMainhand && (use.location.kind() != LocationKind.RESERVE || use.reserveDebit)) {
            refund(new Token(use.resourceId, use.usedStack, use.location, use.reserveDebit));
        }
        if (!ordinaryMainhand) {
            entity.setItemSlot(EquipmentSlot.MAINHAND, use.parkedMainhand.copy());
        }
        pendingUse = null;
        revision++;
    }

    public @Nullable PendingUse pendingUse() {
        // PendingUse.copy runs the record constructor, which copies both stacks, so callers cannot
        // change the held state.
        return pendingUse == null ? null : pendingUse.copy();
    }

    /** Restores a saved snapshot of a pending use. */
    public void restorePendingUse(@Nullable PendingUse use) {
        // Changes no slots and does not bump revision; recoverPendingUseAfterLoad resolves the
        // restored use.
        pendingUse = use == null ? null : use.copy();
    }

    /**
     * Resolves the two-phase consumption protocol after load. A pre-commit
     * transition rolls its token back to the original location; a committed one
     * only needs its final mainhand leftover and parked main stack restored.
     */
    public void recoverPendingUseAfterLoad() {
        if (pendingUse == null) {
            return;
        }
        // A committed use keeps its consumption and only restores the hands; any other use is
        // rolled back through cancelUse's refund.
        if (pendingUse.committed()) {
            completeUse();
        } else {
            cancelUse();
        }
    }

    /** Atomically reserves an unused totem and exposes its separate offhand copy. */
    public boolean materializeReserveTotem() {
        // If the totem copy is still in the offhand, the call succeeds without taking a second
        // reserve. Otherwise the copy is gone, and reconcile restores the parked offhand before a
        // new attempt.
        if (reserveOffhandKind == CompanionState.ReserveKind.TOTEM) {
            if (matchesReserve(entity.getOffhandItem(), CompanionState.ReserveKind.TOTEM)) {
                return true;
            }
            reconcileReserveOffhand(false);
        }
        long now = entity.level().getGameTime();
        if (!entity.state().takeReserve(CompanionState.ReserveKind.TOTEM, now)) {
            return false;
        }
        // The current offhand is parked so that reconcileReserveOffhand can put it back later.
        parkedOffhand = entity.getOffhandItem().copy();
        entity.setItemSlot(EquipmentSlot.OFFHAND,
                reserveStack(CompanionState.ReserveKind.TOTEM));
        reserveOffhandKind = CompanionState.ReserveKind.TOTEM;
        revision++;
        return true;
    }

    /**
     * Enforces *use-or-return*: a used reserve is not returned, while an
     * unused one is; either way the offhand's previous item is put back.
     */
    public void reconcileReserveOffhand(boolean stillNeeded) {
        if (reserveOffhandKind == null) {
            return;
        }
        // Checks only the item type, for potions together with the potion contents, so any
        // matching stack counts as the reserve copy.
        boolean stillPresent = matchesReserve(entity.getOffhandItem(), reserveOffhandKind);
        if (stillNeeded && stillPresent) {
            return;
        }
        if (stillPresent) {
            // The reserve goes back only if its copy is still there; a consumed copy leaves the
            // debit in place.
            entity.state().returnReserve(reserveOffhandKind);
        }
        entity.setItemSlot(EquipmentSlot.OFFHAND, parkedOffhand.copy());
        reserveOffhandKind = null;
        parkedOffhand = ItemStack.EMPTY;
        revision++;
    }

    public @Nullable CompanionState.ReserveKind reserveOffhandKind() {
        return reserveOffhandKind;
    }

    public ItemStack parkedOffhand() {
        return parkedOffhand.copy();
    }

    public void restoreReserveOffhand(@Nullable CompanionState.ReserveKind kind, ItemStack parked) {
        reserveOffhandKind = kind;
        // Restores state without bumping revision; the parked stack is copied, and null becomes
        // EMPTY.
        parkedOffhand = copyOrEmpty(parked);
    }

    /** Cancels/reconciles transients before the inventory is dropped on death. */
    void prepareDeathDrops() {
        // The pending use is cancelled first so the parked mainhand and refunded units are back in
        // place; then the offhand reserve is returned and the parked offhand restored.
        if (pendingUse != null) {
            cancelUse();
        }
        reconcileReserveOffhand(false);
    }

    public void dropStorage() {
        for (int i = 0; i < STORAGE_SIZE; i++) {
            // Integer.MAX_VALUE empties each slot, and drop spawns the stacks only on a server
            // level.
            ItemStack stack = takeStorage(i, Integer.MAX_VALUE);
            if (!stack.isEmpty()) {
                drop(stack);
            }
        }
    }

    public static ResourceId equipmentId(EquipmentSlot slot) {
        // Uses the slot's serialized name, the same string Location.parse compares against.
        return new ResourceId("equipment:" + slot.getSerializedName());
    }

    public static ResourceId boundEquipmentId(EquipmentSlot slot, ItemStack stack) {
        return bound(equipmentId(slot), stack);
    }

    public static ResourceId storageId(int slot) {
        return new ResourceId("storage:" + slot);
    }

    public static ResourceId boundStorageId(int slot, ItemStack stack) {
        return bound(storageId(slot), stack);
    }

    public static ResourceId reserveId(CompanionState.ReserveKind kind) {
        // Uses the enum name, which Location.parse reads back with valueOf.
        return new ResourceId("reserve:" + kind.name());
    }

    /**
     * A non-reserve identity must carry an item/component fingerprint, so a
     * stale slot path cannot select or consume a different item in that slot.
     */
    public static boolean matchesBinding(ResourceId id, ItemStack stack) {
        if (id == null || stack == null || stack.isEmpty()) {
            return false;
        }
        String value = id.value();
        // lastIndexOf matches Location.parse, so the text after the final '@' is always the
        // fingerprint.
        int marker = value.lastIndexOf('@');
        // Unbound ids are accepted only for reserve locations; storage and equipment ids must
        // carry a fingerprint.
        if (marker < 0) {
            Location location = Location.parse(id);
            return location != null && location.kind == LocationKind.RESERVE;
        }
        String expected = value.substring(marker + 1);
        // Same unsigned hex formula as bound, so a stack whose item-and-components hash differs
        // from the one the id was built with fails.
        String actual = Integer.toUnsignedString(ItemStack.hashItemAndComponents(stack), 16);
        return expected.equals(actual);
    }

    private static ResourceId bound(ResourceId base, ItemStack stack) {
        // An empty stack yields an unbound id, which matchesBinding then accepts only for
        // reserves.
        if (stack == null || stack.isEmpty()) {
            return base;
        }
        return new ResourceId(base.value() + "@"
                + Integer.toUnsignedString(ItemStack.hashItemAndComponents(stack), 16));
    }

    public static ItemStack reserveStack(CompanionState.ReserveKind kind) {
        if (kind == null) {
            return ItemStack.EMPTY;
        }
        // Builds a new stack of one on every call; the switch expression lists every kind, so
        // adding a ReserveKind needs a case here and in matchesReserve.
        return switch (kind) {
            case ARROW -> new ItemStack(Items.ARROW);
            case TOTEM -> new ItemStack(Items.TOTEM_OF_UNDYING);
            case MILK -> new ItemStack(Items.MILK_BUCKET);
            case FIRE_RESISTANCE -> PotionContents.createItemStack(
                    Items.POTION, Potions.FIRE_RESISTANCE);
            case SPLASH_HEALING -> PotionContents.createItemStack(
                    Items.SPLASH_POTION, Potions.HEALING);
            case SPLASH_FIRE_RESISTANCE -> PotionContents.createItemStack(
                    Items.SPLASH_POTION, Potions.FIRE_RESISTANCE);
            case GOLDEN_APPLE -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE);
        };
    }

    public static boolean matchesReserve(ItemStack stack, CompanionState.ReserveKind kind) {
        if (stack == null || stack.isEmpty() || kind == null) {
            return false;
        }
        // Compares the item type, and for potions also the potion contents; other components are
        // not examined.
        return switch (kind) {
            case ARROW -> stack.is(Items.ARROW);
            case TOTEM -> stack.is(Items.TOTEM_OF_UNDYING);
            case MILK -> stack.is(Items.MILK_BUCKET);
            case FIRE_RESISTANCE -> potion(stack, Items.POTION, Potions.FIRE_RESISTANCE);
            case SPLASH_HEALING -> potion(stack, Items.SPLASH_POTION, Potions.HEALING);
            case SPLASH_FIRE_RESISTANCE -> potion(stack, Items.SPLASH_POTION, Potions.FIRE_RESISTANCE);
            case GOLDEN_APPLE -> stack.is(Items.ENCHANTED_GOLDEN_APPLE);
        };
    }

    private static boolean potion(ItemStack stack, Item item, Holder<Potion> potion) {
        // Stacks without a potion contents component return null here and never match.
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        return stack.is(item) && contents != null && contents.is(potion);
    }

    private boolean validStorage(int slot) {
        return slot >= 0 && slot < STORAGE_SIZE;
    }

    private void drop(ItemStack stack) {
        // On a non-server level the stack is not spawned.
        if (entity.level() instanceof ServerLevel level && stack != null && !stack.isEmpty()) {
            entity.spawnAtLocation(level, stack);
        }
    }

    private static ItemStack copyOrEmpty(ItemStack stack) {
        // Turns null into EMPTY so the rest of the class never stores null.
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    public enum LocationKind {
        STORAGE,
        EQUIPMENT,
        RESERVE
    }

    /** Rollback snapshot returned by takeOne and consumed by refund. */
    public record Token(ResourceId resourceId, ItemStack stack, Location location, boolean reserveDebit) {
        public Token {
            // Copies the stack, so later changes to the source do not alter what refund restores.
            stack = copyOrEmpty(stack);
        }
    }

    /**
     * State of a started use. It lasts until {@link #completeUse()} or
     * {@link #cancelUse()}; cancellation gives the used copy back.
     */
    public record PendingUse(
            ResourceId resourceId,
            ResourceKind resourceKind,
            Location location,
            ItemStack usedStack,
            ItemStack parkedMainhand,
            boolean reserveDebit,
            boolean committed
    ) {
        public PendingUse {
            // Both stacks are copied, and null becomes EMPTY, so completeUse and cancelUse can
            // call isEmpty without checks.
            usedStack = copyOrEmpty(usedStack);
            parkedMainhand = copyOrEmpty(parkedMainhand);
        }

        public PendingUse copy() {
            return new PendingUse(resourceId, resourceKind, location, usedStack,
                    parkedMainhand, reserveDebit, committed);
        }
    }

    /**
     * Only the field for its kind is meaningful: slot is -1 and equipment or reserve is null
     * otherwise.
     */
    public record Location(
            LocationKind kind,
            int slot,
            EquipmentSlot equipment,
            CompanionState.ReserveKind reserve
    ) {
        public static @Nullable Location parse(ResourceId id) {
            if (id == null) {
                return null;
            }
            String value = id.value();
            // Bound ids append a stack fingerprint after '@'; strip it to get the path.
            int binding = value.lastIndexOf('@');
            if (binding >= 0) {
                value = value.substring(0, binding);
            }
            // The catch covers NumberFormatException from parseInt and unknown names passed to
            // valueOf, so malformed ids give null.
            try {
                if (value.startsWith("storage:")) {
                    int slot = Integer.parseInt(value.substring("storage:".length()));
                    return slot >= 0 && slot < STORAGE_SIZE
                            ? new Location(LocationKind.STORAGE, slot, null, null)
                            : null;
                }
                if (value.startsWith("equipment:")) {
                    String name = value.substring("equipment:".length());
                    // An unknown slot name falls through to the reserve prefix check and then
                    // returns null.
                    for (EquipmentSlot slot : EquipmentSlot.values()) {
                        if (slot.getSerializedName().equals(name)) {
                            return new Location(LocationKind.EQUIPMENT, -1, slot, null);
                        }
                    }
                }
                if (value.startsWith("reserve:")) {
                    CompanionState.ReserveKind kind = CompanionState.ReserveKind.valueOf(
                            value.substring("reserve:".length()));
                    return new Location(LocationKind.RESERVE, -1, null, kind);
                }
            } catch (IllegalArgumentException ignored) {
                return null;
            }
            return null;
        }
    }

    /**
     * Maps six menu indexes to equipment through menuSlot.
     */
    private final class EquipmentView implements Container {
        @Override public int getContainerSize() { return 6; }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < getContainerSize(); i++) {
                if (!getItem(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            EquipmentSlot equipment = menuSlot(slot);
            if (equipment == null) {
                return ItemStack.EMPTY;
            }
            // The mainhand reads empty during a pending use, and the offhand reads empty while it
            // shows a reserve copy, so menus cannot take those stacks.
            if (equipment == EquipmentSlot.MAINHAND && pendingUse != null) {
                return ItemStack.EMPTY;
            }
            if (equipment == EquipmentSlot.OFFHAND && reserveOffhandKind != null) {
                return ItemStack.EMPTY;
            }
            return entity.getItemBySlot(equipment);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            // Splits the stack that getItem returns and bumps revision through setChanged;
            // setItemSlot is not called.
            ItemStack current = getItem(slot);
            if (current.isEmpty() || amount <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack taken = current.split(Math.min(amount, current.getCount()));
            setChanged();
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // The copy is taken before clearing, and setItem ignores the hidden slots, whose
            // getItem already reads EMPTY.
            ItemStack current = getItem(slot).copy();
            setItem(slot, ItemStack.EMPTY);
            return current;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            EquipmentSlot equipment = menuSlot(slot);
            // Writes to the hidden hand slots are ignored, matching canPlaceItem below.
            if ((equipment == EquipmentSlot.MAINHAND && pendingUse != null)
                    || (equipment == EquipmentSlot.OFFHAND && reserveOffhandKind != null)) {
                return;
            }
            if (equipment != null) {
                entity.setItemSlot(equipment, copyOrEmpty(stack));
                revision++;
            }
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            EquipmentSlot equipment = menuSlot(slot);
            return equipment != null && (equipment != EquipmentSlot.MAINHAND || pendingUse == null)
                    && (equipment != EquipmentSlot.OFFHAND || reserveOffhandKind == null);
        }

        @Override
        public void setChanged() {
            revision++;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
            for (int i = 0; i < getContainerSize(); i++) {
                setItem(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Delegates to the storage methods so range checks, copying and revision bumps match direct
     * calls.
     */
    private final class StorageView implements Container {
        @Override public int getContainerSize() { return STORAGE_SIZE; }

        @Override
        public boolean isEmpty() {
            for (ItemStack stack : storage) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override public ItemStack getItem(int slot) { return storage(slot); }
        @Override public ItemStack removeItem(int slot, int amount) { return takeStorage(slot, amount); }
        /**
         * Integer.MAX_VALUE takes the whole slot.
         */
        @Override public ItemStack removeItemNoUpdate(int slot) { return takeStorage(slot, Integer.MAX_VALUE); }
        @Override public void setItem(int slot, ItemStack stack) { setStorage(slot, stack); }
        @Override public void setChanged() { revision++; }
        @Override public boolean stillValid(Player player) { return true; }

        @Override
        public void clearContent() {
            for (int i = 0; i < STORAGE_SIZE; i++) {
                setStorage(i, ItemStack.EMPTY);
            }
        }
    }

    private static @Nullable EquipmentSlot menuSlot(int slot) {
        // Menu order: 0 is mainhand, 1 to 4 are head to feet, 5 is offhand; any other index gives
        // null and is ignored by EquipmentView.
        return switch (slot) {
            case 0 -> EquipmentSlot.MAINHAND;
            case 1 -> EquipmentSlot.HEAD;
            case 2 -> EquipmentSlot.CHEST;
            case 3 -> EquipmentSlot.LEGS;
            case 4 -> EquipmentSlot.FEET;
            case 5 -> EquipmentSlot.OFFHAND;
            default -> null;
        };
    }
}
