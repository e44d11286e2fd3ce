// Stand-in for Minecraft's InteractionResult: only what TinyMeMod uses.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL
}
