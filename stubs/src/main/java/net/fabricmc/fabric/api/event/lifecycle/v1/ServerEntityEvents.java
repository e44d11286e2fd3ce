// Stand-in for Fabric API's ServerEntityEvents: only what TinyMeMod uses.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = Event.create(listeners -> (entity, level) -> {
        for (Load listener : listeners) listener.onLoad(entity, level);
    });
    public static final Event<Unload> ENTITY_UNLOAD = Event.create(listeners -> (entity, level) -> {
        for (Unload listener : listeners) listener.onUnload(entity, level);
    });

    private ServerEntityEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }
}
