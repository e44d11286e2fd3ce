// Stand-in for Minecraft's SoundEvents: only what TinyMeMod uses.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent FENCE_GATE_OPEN = new SoundEvent("block.fence_gate.open");
    public static final SoundEvent FENCE_GATE_CLOSE = new SoundEvent("block.fence_gate.close");

    private SoundEvents() {
    }
}
