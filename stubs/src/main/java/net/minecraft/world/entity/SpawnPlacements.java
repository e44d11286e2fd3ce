// Stand-in for Minecraft's SpawnPlacements: only what TinyMeMod uses; keeps what is registered.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

import java.util.HashMap;
import java.util.Map;

public final class SpawnPlacements {
    private static final Map<EntityType<?>, SpawnPredicate<?>> PREDICATES = new HashMap<>();

    private SpawnPlacements() {
    }

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementTypes placement,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // Placement type and heightmap are dropped and a repeat registration overwrites; Minecraft
        // keeps both and throws on a duplicate.
        PREDICATES.put(type, predicate);
    }

    /** Whether the registered placement rule lets the type spawn there. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, LevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        SpawnPredicate<T> predicate = (SpawnPredicate<T>) PREDICATES.get(type);
        return predicate == null || predicate.test(type, level, reason, pos, random);
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, LevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }
}
