// Stand-in for Minecraft's AbstractContainerMenu: only what TinyMeMod uses; slots, clicks, the carried stack and data slots.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private @Nullable AbstractContainerMenu remote;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public @Nullable MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    public ItemStack getCarried() { return carried; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** Host side: the client copy of this menu, which receives its data slots. */
    public void setRemote(@Nullable AbstractContainerMenu client) {
        remote = client;
        broadcastChanges();
    }

    /** Copies the data slots to the client copy. */
    public void broadcastChanges() {
        // Only data slots reach the client copy here, while Minecraft also sends changed slot
        // contents and the carried stack.
        if (remote == null) return;
        int index = 0;
        for (ContainerData data : dataSlots) {
            for (int i = 0; i < data.getCount(); i++) remote.setData(index++, data.get(i));
        }
    }

    public void setData(int id, int value) {
        int index = id;
        for (ContainerData data : dataSlots) {
            if (index < data.getCount()) {
                data.set(index, value);
                return;
            }
            index -= data.getCount();
        }
    }

    /**
     * A click on a slot: shift-click moves the stack as quickMoveStack decides; a pickup takes, places or swaps the
     * carried stack.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Minecraft treats -999 as a click outside the window, but here any id outside the slot
        // list throws.
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            ItemStack moved;
            do {
                moved = quickMoveStack(player, slotId);
            } while (!moved.isEmpty() && ItemStack.isSameItemSameComponents(slot.getItem(), moved));
        } else if (carried.isEmpty()) {
            carried = slot.remove(slot.getItem().getCount());
        } else if (!moveItemStackTo(carried, slotId, slotId + 1, false) && slot.mayPlace(carried)
                && !ItemStack.isSameItemSameComponents(slot.getItem(), carried)) {
            ItemStack taken = slot.getItem();
            slot.setByPlayer(carried);
            carried = taken;
        }
    }

    /** Merges into stacks of the same item in the range first, then fills empty slots that accept it. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                ItemStack current = slot.getItem();
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                    int room = slot.getMaxStackSize(current) - current.getCount();
                    if (room > 0) {
                        int count = Math.min(room, stack.getCount());
                        current.grow(count);
                        stack.shrink(count);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && current.isEmpty() && slot.mayPlace(stack)) {
                    int count = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    slot.setByPlayer(stack.split(count));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
