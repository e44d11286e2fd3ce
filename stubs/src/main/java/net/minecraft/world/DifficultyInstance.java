// Stand-in for Minecraft's DifficultyInstance: only what TinyMeMod uses.
package net.minecraft.world;

public record DifficultyInstance(float effectiveDifficulty) {
}
