// Stand-in for Minecraft's Inventory: only what TinyMeMod uses; 36 slots, armor and the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import java.util.EnumMap;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND) equipment.put(slot, ItemStack.EMPTY);
        }
    }

    public ItemStack getSelectedItem() { return items.get(selected); }

    ItemStack equipment(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? getSelectedItem() : equipment.get(slot);
    }

    void setEquipment(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) items.set(selected, stack);
        else equipment.put(slot, stack);
    }

    /** Merges the stack into matching stacks, then empty slots; what fits leaves the stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        return stack.getCount() < before;
    }

    @Override public int getContainerSize() { return INVENTORY_SIZE; }
    /**
     * Only the 36 main slots are checked here. Minecraft's isEmpty also looks at armor and the off
     * hand.
     */
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = items.get(slot).split(amount);
        if (items.get(slot).isEmpty()) items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return player == this.player; }
    /**
     * Clears only the 36 main slots here. Minecraft's clearContent also empties armor and the off
     * hand.
     */
    @Override public void clearContent() { items.replaceAll(stack -> ItemStack.EMPTY); }
}
