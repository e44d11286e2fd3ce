// Stand-in for Minecraft's ContainerHelper: only what TinyMeMod uses.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueOutput;

import java.util.ArrayList;
import java.util.List;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Writes the non-empty stacks with their slots as the "Items" list. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> stacks) {
        List<ItemStackWithSlot> items = new ArrayList<>();
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).isEmpty()) items.add(new ItemStackWithSlot(i, stacks.get(i)));
        }
        output.store("Items", ItemStackWithSlot.CODEC.listOf(), items);
    }
}
