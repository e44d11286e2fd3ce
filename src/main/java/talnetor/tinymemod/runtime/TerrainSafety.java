/*
 * Decides whether a companion can be placed at a point. supported looks at the three blocks a
 * landing spans (floor, feet and head), found from the target's block. It then hands off to
 * bodyClear, which tests the companion's real hitbox. loaded and hazardous are small helpers that
 * can also be called on their own.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.entity.CompanionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TerrainSafety {
    private TerrainSafety() {
    }

    static boolean supported(
            CompanionEntity companion,
            ServerLevel level,
            Vec3 target,
            boolean requireNoLivingOccupant
    ) {
        // Null or non-finite input returns false instead of throwing.
        if (companion == null || level == null || target == null || !target.isFinite()) return false;
        // BlockPos.containing floors each coordinate, so target (3.7, 64.0, -0.2) gives feet (3,
        // 64, -1), floor at y 63 and head at y 65.
        BlockPos feet = BlockPos.containing(target);
        BlockPos floor = feet.below();
        BlockPos head = feet.above();
        // Reject targets in unloaded chunks, outside the border, without a sturdy floor,
        // or with hazards, fluids or colliding blocks at floor, feet or head.
        if (!loaded(level, floor, head)
                || !level.getWorldBorder().isWithinBounds(feet)
                || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                || hazardous(level, floor)
                || hazardous(level, feet)
                || hazardous(level, head)
                || !level.getFluidState(feet).isEmpty()
                || !level.getFluidState(head).isEmpty()
                || !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                || !level.getBlockState(head).getCollisionShape(level, head).isEmpty()) return false;
        return bodyClear(companion, level, target, requireNoLivingOccupant);
    }

    static boolean bodyClear(
            CompanionEntity companion,
            ServerLevel level,
            Vec3 target,
            boolean requireNoLivingOccupant
    ) {
        // Builds the box from the current pose at the target, so a companion taller than two
        // blocks is still checked above head height.
        AABB body = companion.getDimensions(companion.getPose()).makeBoundingBox(target);
        if (!level.noCollision(companion, body)) return false;
        // Inflates the box by 0.05 to catch entities just touching it, and leaves out the
        // companion itself and dead or spectator entities.
        return !requireNoLivingOccupant || level.getEntities(companion, body.inflate(0.05),
                entity -> entity.isAlive() && !entity.isSpectator()).isEmpty();
    }

    /**
     * Fails on a null array or any null position; an empty list passes. hasChunk takes section x
     * and z only, so y matters just through isInSpawnableBounds.
     */
    static boolean loaded(ServerLevel level, BlockPos... positions) {
        if (level == null || positions == null) return false;
        for (BlockPos position : positions) {
            if (position == null || !Level.isInSpawnableBounds(position)
                    || !level.hasChunk(
                    SectionPos.blockToSectionCoord(position.getX()),
                    SectionPos.blockToSectionCoord(position.getZ()))) return false;
        }
        return true;
    }

    /**
     * Lava is matched through the fluid tag rather than a block, and portal blocks count as
     * hazards along with damaging ones.
     */
    static boolean hazardous(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        return state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.END_GATEWAY)
                || level.getFluidState(position).is(FluidTags.LAVA);
    }
}
