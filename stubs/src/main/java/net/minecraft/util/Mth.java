// Stand-in for Minecraft's Mth: only what TinyMeMod uses.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;

    private Mth() {
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    /**
     * Exact Math.sin here, while Minecraft reads a lookup table.
     */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static float clamp(float value, float min, float max) {
        return Math.clamp(value, min, max);
    }
}
