// Stand-in for Minecraft's ParticleTypes: only what TinyMeMod uses.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions CRIT = new ParticleOptions() { };

    private ParticleTypes() {
    }
}
