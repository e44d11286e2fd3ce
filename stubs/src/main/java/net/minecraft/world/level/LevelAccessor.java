// Stand-in for Minecraft's LevelAccessor: only what TinyMeMod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface LevelAccessor extends BlockGetter {
    Holder<Biome> getBiome(BlockPos pos);
}
