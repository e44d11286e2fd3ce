// Stand-in for Fabric API's ClientTickEvents: only what TinyMeMod uses.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientTickEvents {
    public static final Event<EndLevelTick> END_LEVEL_TICK = Event.create(listeners -> level -> {
        for (EndLevelTick listener : listeners) listener.onEndTick(level);
    });

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndLevelTick {
        void onEndTick(ClientLevel level);
    }
}
