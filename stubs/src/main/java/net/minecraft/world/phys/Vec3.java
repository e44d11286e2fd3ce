// Stand-in for Minecraft's Vec3: only what TinyMeMod uses.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;

import java.util.List;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public static final Codec<Vec3> CODEC = Codec.DOUBLE.listOf().comapFlatMap(
            list -> list.size() == 3
                    ? com.mojang.serialization.DataResult.success(new Vec3(list.get(0), list.get(1), list.get(2)))
                    : com.mojang.serialization.DataResult.error(() -> "Vec3 needs 3 numbers: " + list),
            vec -> List.of(vec.x, vec.y, vec.z));

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atBottomCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public static Vec3 atCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public Vec3 add(Vec3 other) { return add(other.x, other.y, other.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 subtract(Vec3 other) { return new Vec3(x - other.x, y - other.y, z - other.z); }
    public Vec3 scale(double factor) { return new Vec3(x * factor, y * factor, z * factor); }
    public double dot(Vec3 other) { return x * other.x + y * other.y + z * other.z; }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }

    public Vec3 normalize() {
        double length = length();
        return length < 1.0E-5 ? ZERO : new Vec3(x / length, y / length, z / length);
    }

    public double distanceToSqr(Vec3 other) { return distanceToSqr(other.x, other.y, other.z); }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x;
        double dy = oy - y;
        double dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceTo(Vec3 other) { return Math.sqrt(distanceToSqr(other)); }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }
    public boolean isFinite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }

    /**
     * Compares with ==, so 0.0 equals -0.0 and a NaN component never matches; Minecraft compares
     * each component with Double.compare, where the reverse holds.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3 vec && vec.x == x && vec.y == y && vec.z == z;
    }

    @Override
    public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
