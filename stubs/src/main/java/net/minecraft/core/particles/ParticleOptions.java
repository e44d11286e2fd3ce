// Stand-in for Minecraft's ParticleOptions: only what TinyMeMod uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
