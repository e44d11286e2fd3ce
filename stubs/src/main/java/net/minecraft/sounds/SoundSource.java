// Stand-in for Minecraft's SoundSource: only what TinyMeMod uses.
package net.minecraft.sounds;

public enum SoundSource { BLOCKS, NEUTRAL }
