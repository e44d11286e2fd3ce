// Stand-in for Minecraft's EntityReference: only what TinyMeMod uses; a UUID that resolves in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.server.level.ServerLevel;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID());
    }

    public UUID getUUID() { return uuid; }

    /**
     * Looks the UUID up on each call, while Minecraft's also keeps the entity it resolved.
     */
    @SuppressWarnings("unchecked")
    public @Nullable T getEntity(Level level, Class<T> type) {
        Entity found = level instanceof ServerLevel server ? server.getEntityInAnyDimension(uuid) : level.getEntity(uuid);
        return type.isInstance(found) ? (T) found : null;
    }

    @Override
    public boolean equals(Object other) { return other instanceof EntityReference<?> ref && ref.uuid.equals(uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }
}
