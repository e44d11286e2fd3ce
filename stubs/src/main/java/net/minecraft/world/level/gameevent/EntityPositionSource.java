// Stand-in for Minecraft's EntityPositionSource: only what TinyMeMod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;

/**
 * Reports the entity's position raised by yOffset, or empty once removed.
 */
public class EntityPositionSource implements PositionSource {
    private final Entity entity;
    private final float yOffset;

    public EntityPositionSource(Entity entity, float yOffset) {
        this.entity = entity;
        this.yOffset = yOffset;
    }

    @Override
    public Optional<Vec3> getPosition(Level level) {
        return entity.isRemoved() ? Optional.empty() : Optional.of(entity.position().add(0.0, yOffset, 0.0));
    }
}
