// Stand-in for Minecraft's BlockTags: only what TinyMeMod uses.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> ANIMALS_SPAWNABLE_ON = TagKey.<Block>create("animals_spawnable_on")
            .add(Blocks.GRASS_BLOCK);

    private BlockTags() {
    }
}
