// Stand-in for Minecraft's BlockState: only what TinyMeMod uses; a block with its property values.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return tag.contains(block); }
    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(property + " is not on " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        getValue(property);
        // Builds a fresh state each time, so states match by equals; Minecraft returns one shared
        // instance per combination.
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }

    public FluidState getFluidState() { return block.fluid().defaultFluidState(); }

    /**
     * Only a full cube or nothing, from the block's solid flag; Minecraft gives each block its own
     * shape.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.solid(this) ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return block.solid(this);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return block.solid(this) && block.suffocates();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() { return "BlockState" + values; }
}
