// Stand-in for Fabric API's BiomeModifications: only what TinyMeMod uses; keeps the spawns that are added.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class BiomeModifications {
    private static final List<Spawn> SPAWNS = new ArrayList<>();

    private BiomeModifications() {
    }

    public static void addSpawn(Predicate<BiomeSelectionContext> selector, MobCategory category, EntityType<?> type,
            int weight, int minGroupSize, int maxGroupSize) {
        SPAWNS.add(new Spawn(selector, category, type, weight));
    }

    /** Host side: the spawns added so far. */
    public static List<Spawn> spawns() {
        return List.copyOf(SPAWNS);
    }

    public record Spawn(Predicate<BiomeSelectionContext> selector, MobCategory category, EntityType<?> type, int weight) {
    }
}
