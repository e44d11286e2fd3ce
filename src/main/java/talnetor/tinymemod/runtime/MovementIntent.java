/*
 * Describes one tick's movement request for a companion as an immutable record, where the State
 * decides whether it holds still, navigates to a destination or uses direct combat inputs. Three
 * factories build each kind, and the compact constructor validates and normalizes every instance
 * however it was made.
 */
package talnetor.tinymemod.runtime;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

record MovementIntent(
        State state,
        @Nullable Vec3 destination,
        double stopDistance,
        double speed,
        boolean movingTarget,
        float forward,
        float strafe,
        boolean jump
) {
    /**
     * The constructor clamps numbers instead of rejecting them, so callers can pass raw values.
     * Only a missing state or a bad destination for a navigating state throws.
     */
    MovementIntent {
        if (state == null) throw new IllegalArgumentException("movement state is required");
        // Only navigating states need a destination, so hold and combat intents can carry null.
        if (state.navigates() && (destination == null || !destination.isFinite()))
            throw new IllegalArgumentException("navigation requires a finite destination");
        // A NaN or infinite stop distance becomes 0.2, and anything below 0.2 is raised to it, so
        // 0.05 becomes 0.2.
        stopDistance = Math.max(0.2, finite(stopDistance, 0.2));
        // A speed that is not finite falls back to 1.0 and is then kept within 0.2 to 1.6, so 3.0
        // becomes 1.6.
        speed = Math.clamp(finite(speed, 1.0), 0.2, 1.6);
        forward = Math.clamp(forward, -1.0F, 1.0F);
        strafe = Math.clamp(strafe, -1.0F, 1.0F);
    }

    /**
     * Rejects COMBAT_POSITION and the navigating states; the filler values already meet the
     * constructor's bounds.
     */
    static MovementIntent hold(State state) {
        if (!state.holds()) throw new IllegalArgumentException("state does not hold");
        return new MovementIntent(state, null, 0.2, 1.0, false, 0.0F, 0.0F, false);
    }

    static MovementIntent navigate(State state, Vec3 destination, double stopDistance, double speed, boolean movingTarget) {
        if (!state.navigates()) throw new IllegalArgumentException("state does not navigate");
        return new MovementIntent(state, destination, stopDistance, speed, movingTarget, 0.0F, 0.0F, false);
    }

    static MovementIntent combat(float forward, float strafe, boolean jump) {
        return new MovementIntent(State.COMBAT_POSITION, null, 0.2, 1.0, false, forward, strafe, jump);
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    /**
     * navigates() and holds() split the states into two disjoint sets. COMBAT_POSITION is in
     * neither, so hold and navigate both reject it and combat() uses it.
     */
    enum State {
        IDLE,
        OBSERVE,
        APPROACH,
        PURSUE,
        COMBAT_POSITION,
        RETREAT,
        OBSTACLE_RECOVERY,
        TELEPORT_PREPARATION,
        POST_TELEPORT;

        boolean navigates() {
            return switch (this) {
                case APPROACH, PURSUE, RETREAT, OBSTACLE_RECOVERY -> true;
                default -> false;
            };
        }

        boolean holds() {
            return switch (this) {
                case IDLE, OBSERVE, TELEPORT_PREPARATION, POST_TELEPORT -> true;
                default -> false;
            };
        }
    }
}
