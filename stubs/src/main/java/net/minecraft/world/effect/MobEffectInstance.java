// Stand-in for Minecraft's MobEffectInstance: only what TinyMeMod uses.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public boolean is(Holder<MobEffect> other) { return effect == other; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    /** Counts one tick down; returns false once the effect has run out. */
    public boolean tickDown() {
        // Minecraft treats -1 as endless; here it ends at once.
        return --duration > 0;
    }
}
