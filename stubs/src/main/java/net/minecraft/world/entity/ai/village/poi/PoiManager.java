// Stand-in for Minecraft's PoiManager: only what TinyMeMod uses; the points of interest placed in a level.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> points = new LinkedHashMap<>();

    /** Host side: a bed, bell or workstation at the position. */
    public void add(BlockPos pos, Holder<PoiType> type) {
        points.put(pos.immutable(), type);
    }

    public Optional<BlockPos> findClosest(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, Occupancy occupancy) {
        return points.entrySet().stream()
                .filter(entry -> filter.test(entry.getValue()) && entry.getKey().distSqr(center) <= (double) radius * radius)
                .map(Map.Entry::getKey)
                .min(Comparator.comparingDouble(pos -> pos.distSqr(center)));
    }

    public enum Occupancy { ANY, HAS_SPACE, IS_OCCUPIED }
}
