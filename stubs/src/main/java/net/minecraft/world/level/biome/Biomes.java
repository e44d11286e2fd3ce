// Stand-in for Minecraft's Biomes: the biomes the host's levels use.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class Biomes {
    /**
     * Minecraft's Biomes gives resource keys, but this stub gives ready holders, each wrapping a
     * new Biome.
     */
    public static final Holder<Biome> PLAINS = register("plains");
    public static final Holder<Biome> DESERT = register("desert");
    public static final Holder<Biome> FOREST = register("forest");
    public static final Holder<Biome> NETHER_WASTES = register("nether_wastes");

    private Biomes() {
    }

    private static Holder<Biome> register(String name) {
        return Holder.of(Identifier.withDefaultNamespace(name), new Biome());
    }
}
