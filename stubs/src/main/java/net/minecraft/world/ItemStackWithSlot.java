// Stand-in for Minecraft's ItemStackWithSlot: only what TinyMeMod uses.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    /**
     * Minecraft writes Slot as unsigned byte, stack fields inline.
     */
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("Slot").forGetter(ItemStackWithSlot::slot),
            ItemStack.CODEC.fieldOf("item").forGetter(ItemStackWithSlot::stack)
    ).apply(instance, ItemStackWithSlot::new));

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
