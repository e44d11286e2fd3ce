// Stand-in for Minecraft's DamageSource: only what TinyMeMod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final String type;
    private final @Nullable Entity causingEntity;
    private final @Nullable Entity directEntity;

    public DamageSource(String type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public @Nullable Entity getEntity() { return causingEntity; }
    public @Nullable Entity getDirectEntity() { return directEntity; }
    /**
     * A position comes only from the direct entity here, while Minecraft's source can also carry a
     * fixed position, such as an explosion's.
     */
    public @Nullable Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }

    /** Fire, lava and magic hits are not stopped by a shield. */
    public boolean blockable() {
        return directEntity != null;
    }

    public boolean isFire() { return type.equals("in_fire") || type.equals("on_fire") || type.equals("lava"); }

    @Override
    public String toString() { return "DamageSource(" + type + ")"; }
}
