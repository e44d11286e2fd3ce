// Stand-in for Minecraft's ProjectileUtil: only what TinyMeMod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** An arrow leaving the shooter's eyes, owned by it. */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack arrow, float velocity, @Nullable ItemStack weapon) {
        Arrow result = new Arrow(shooter.level(), shooter, arrow.copyWithCount(1), weapon);
        // Fixed at twice the velocity here. Minecraft adds a small random spread and a bonus that
        // grows with difficulty.
        result.setBaseDamage(2.0 * velocity);
        return result;
    }

    /** The nearest entity whose box the segment crosses. */
    public static @Nullable EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to,
            AABB area, Predicate<Entity> filter) {
        EntityHitResult nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity candidate : level.getEntities(projectile, area, filter)) {
            Vec3 hit = clip(candidate.getBoundingBox().inflate(0.3), from, to);
            if (hit != null && from.distanceToSqr(hit) < best) {
                best = from.distanceToSqr(hit);
                nearest = new EntityHitResult(candidate, hit);
            }
        }
        return nearest;
    }

    private static @Nullable Vec3 clip(AABB box, Vec3 from, Vec3 to) {
        double enter = 0.0;
        double exit = 1.0;
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return null;
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return null;
        }
        return from.lerp(to, enter);
    }
}
