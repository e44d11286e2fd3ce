// Stand-in for Minecraft's BiomeTags: only what TinyMeMod uses.
package net.minecraft.tags;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class BiomeTags {
    public static final TagKey<Biome> HAS_VILLAGE_PLAINS = TagKey.<Biome>create("has_structure/village_plains")
            .add(Biomes.PLAINS.value());
    public static final TagKey<Biome> HAS_VILLAGE_DESERT = TagKey.<Biome>create("has_structure/village_desert")
            .add(Biomes.DESERT.value());
    /**
     * These tags hold no biomes here; in the game each lists at least one.
     */
    public static final TagKey<Biome> HAS_VILLAGE_SAVANNA = TagKey.create("has_structure/village_savanna");
    public static final TagKey<Biome> HAS_VILLAGE_SNOWY = TagKey.create("has_structure/village_snowy");
    public static final TagKey<Biome> HAS_VILLAGE_TAIGA = TagKey.create("has_structure/village_taiga");

    private BiomeTags() {
    }
}
