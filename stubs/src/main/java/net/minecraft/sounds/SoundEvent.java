// Stand-in for Minecraft's SoundEvent: only what TinyMeMod uses.
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
