/*
 * Moves a companion close to its owner in two steps: plan searches a fixed grid of candidate spots
 * around the owner and returns the first that passes every check, and execute carries it out.
 * execute checks the landing again, because the world can change between the two calls. A move
 * into another level is wrapped in a CrossDimensionRescue transfer that execute begins and then
 * either completes or fails. Both methods report through BehaviorModel types, and execute always
 * returns a result.
 */
package talnetor.tinymemod.runtime;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.mind.BehaviorModel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Finds a safe landing near the owner, in the owner's dimension, and carries the companion there: same-level
 * teleports move it in place, cross-dimension ones go through a rescue receipt.
 */
final class SafeTeleport {
    /**
     * Candidates are tried ring by ring, then direction, then height, so every spot on ring 2
     * comes before ring 3. The diagonal (2, 2) lies about 2.83 blocks out but is still tried
     * before any ring-3 spot, and the owner's own height beats one block up, which beats one down.
     */
    private static final int[] RINGS = {2, 3, 4};
    private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
    private static final int[] HEIGHTS = {0, 1, -1, 2, -2};
    /**
     * A landing has to be at least this many blocks nearer to the owner than the companion already
     * is.
     */
    private static final double MIN_IMPROVEMENT = 2.0;

    private SafeTeleport() {
    }

    /**
     * level is the owner's level, which differs from the companion's for a cross-dimension move.
     */
    record Plan(ServerLevel level, Vec3 landing) {
    }

    record TeleportResult(BehaviorModel.ActionResult result) {
    }

    /** The first safe, supported, unoccupied spot around the owner that brings the companion closer; else null. */
    static @Nullable Plan plan(CompanionEntity self, Player owner, BehaviorModel.TeleportToOwner intent) {
        // An owner whose level is not a server level gives no plan.
        if (!(owner.level() instanceof ServerLevel level)) return null;
        boolean crossDimension = level != self.level();
        long tick = self.level().getGameTime();
        String dimension = level.dimension().identifier().toString();
        // Across dimensions the current distance is infinite, so the improvement test never
        // rejects a spot there.
        double currentDistance = crossDimension ? Double.POSITIVE_INFINITY : Math.sqrt(self.distanceToSqr(owner));
        BlockPos center = owner.blockPosition();
        for (int ring : RINGS) {
            for (int[] direction : DIRECTIONS) {
                for (int height : HEIGHTS) {
                    Vec3 landing = Vec3.atBottomCenterOf(center.offset(direction[0] * ring, height, direction[1] * ring));
                    // The checks stop at the first failure, so the costlier terrain, history and
                    // rescue checks run only for spots that pass the cheap distance test. With the
                    // companion 10 blocks away, a spot 2.83 blocks from the owner passes, since
                    // 4.83 is not above 10. At 3 blocks a spot must lie within 1 block of the
                    // owner, which no offset of ring 2 or more can reach, so the result is no
                    // plan.
                    if (Math.sqrt(landing.distanceToSqr(owner.position())) + MIN_IMPROVEMENT > currentDistance
                            || !TerrainSafety.supported(self, level, landing, true)
                            || self.state().equivalentRecentLanding(dimension, landing.x, landing.y, landing.z, tick)
                            || crossDimension && CrossDimensionRescue.landingRejected(self, level.dimension(), landing)) {
                        continue;
                    }
                    return new Plan(level, landing);
                }
            }
        }
        // Reached only when all 120 candidates (3 rings, 8 directions, 5 heights) fail.
        return null;
    }

    /** Teleports along the plan; the cooldown and the landing history are recorded on the companion that arrives. */
    static TeleportResult execute(CompanionEntity self, Player owner, long sequence,
            BehaviorModel.TeleportToOwner intent, Plan plan) {
        long tick = self.level().getGameTime();
        // Rechecks support because the plan may be stale; this failure returns BLOCKED before
        // anything has moved or any transfer has begun.
        if (!TerrainSafety.supported(self, plan.level(), plan.landing(), true)) {
            return result(sequence, tick, BehaviorModel.ActionStatus.BLOCKED, "landing no longer safe");
        }
        boolean crossDimension = plan.level() != self.level();
        UUID operation = null;
        if (crossDimension) {
            operation = CrossDimensionRescue.beginTransfer(self, plan.level(), plan.landing());
            // A null operation id means the transfer could not start, and nothing further is
            // attempted.
            if (operation == null) {
                return result(sequence, tick, BehaviorModel.ActionStatus.BLOCKED, "cross-dimension transfer unavailable");
            }
        }
        Vec3 toOwner = owner.position().subtract(plan.landing());
        // Yaw that faces the owner from the landing, with yaw 0 looking along +z: an owner 1 block
        // toward +x gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-toOwner.x, toOwner.z));
        self.runtime().prepareForTeleport();
        // Velocity is zeroed and pitch levelled. A cross-dimension teleport can return a different
        // entity object, which is why state below is written to arrived rather than self.
        Entity moved = self.teleport(new TeleportTransition(plan.level(), plan.landing(), Vec3.ZERO, yaw, 0.0F,
                TeleportTransition.DO_NOTHING));
        // A null or non-companion result counts as refused, and any transfer that was begun is
        // marked failed.
        if (!(moved instanceof CompanionEntity arrived)) {
            if (operation != null) CrossDimensionRescue.failTransfer(self, operation);
            return result(sequence, tick, BehaviorModel.ActionStatus.FAILED, "teleport refused");
        }
        if (operation != null) CrossDimensionRescue.completeTransfer(arrived, operation);
        arrived.state().recordTeleport(tick, plan.level().dimension().identifier().toString(),
                plan.landing().x, plan.landing().y, plan.landing().z, intent.reason().emergency());
        // The cooldown length depends on the reason and is looked up through TeleportController.
        arrived.state().setTeleportCooldownUntil(tick + TeleportController.cooldownTicks(intent.reason()));
        arrived.runtime().settleAfterTeleport(owner.getEyePosition());
        return result(sequence, tick, BehaviorModel.ActionStatus.SUCCESS,
                crossDimension ? "teleported into owner's dimension" : "teleported near owner");
    }

    private static TeleportResult result(long sequence, long tick, BehaviorModel.ActionStatus status, String detail) {
        // The score is 1.0 for SUCCESS and 0.0 for BLOCKED and FAILED.
        return new TeleportResult(new BehaviorModel.ActionResult(sequence, tick, status,
                status == BehaviorModel.ActionStatus.SUCCESS ? 1.0 : 0.0, detail));
    }
}
