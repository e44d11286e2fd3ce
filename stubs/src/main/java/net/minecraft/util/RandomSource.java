// Stand-in for Minecraft's RandomSource: only what TinyMeMod uses; seeded per level so a run repeats.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) { return random.nextInt(bound); }
    public float nextFloat() { return random.nextFloat(); }
    public double nextDouble() { return random.nextDouble(); }
    public long nextLong() { return random.nextLong(); }
    public double nextGaussian() { return random.nextGaussian(); }
}
