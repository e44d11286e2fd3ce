// Stand-in for Fabric API's BiomeSelectors: only what TinyMeMod uses.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

import java.util.function.Predicate;

public final class BiomeSelectors {
    private BiomeSelectors() {
    }

    public static Predicate<BiomeSelectionContext> tag(TagKey<Biome> tag) {
        return context -> context.getBiome().is(tag);
    }
}
