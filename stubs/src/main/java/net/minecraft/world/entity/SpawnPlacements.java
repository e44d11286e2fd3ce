// Stand-in for Minecraft's SpawnPlacements: only what TinyMeMod uses; keeps what is registered.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

import java.util.HashMap;
import java.util.Map;

public final class SpawnPlacements {
    private static final Map<EntityType<?>, Data<?>> DATA = new HashMap<>();

    private SpawnPlacements() {
    }

    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacementTypes placement,
            Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        DATA.put(type, new Data<>(placement, heightmap, predicate));
    }

    /** Whether the registered placement rule lets the type spawn there. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, LevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        Data<T> data = (Data<T>) DATA.get(type);
        return data == null || data.predicate.test(type, level, reason, pos, random);
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, LevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }

    private record Data<T extends Entity>(SpawnPlacementTypes placement, Heightmap.Types heightmap,
            SpawnPredicate<T> predicate) {
    }
}
