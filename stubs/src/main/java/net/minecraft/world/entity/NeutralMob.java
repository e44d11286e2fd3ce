// Stand-in for Minecraft's NeutralMob: only what TinyMeMod uses.
package net.minecraft.world.entity;

import org.jetbrains.annotations.Nullable;

public interface NeutralMob {
    @Nullable EntityReference<LivingEntity> getPersistentAngerTarget();
}
