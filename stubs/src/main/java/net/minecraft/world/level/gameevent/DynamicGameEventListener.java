// Stand-in for Minecraft's DynamicGameEventListener: only what TinyMeMod uses; registers a listener with a level.
package net.minecraft.world.level.gameevent;

import net.minecraft.server.level.ServerLevel;

public class DynamicGameEventListener<T extends GameEventListener> {
    private final T listener;

    public DynamicGameEventListener(T listener) {
        this.listener = listener;
    }

    public void add(ServerLevel level) { level.gameEventListeners().add(listener); }
    public void remove(ServerLevel level) { level.gameEventListeners().remove(listener); }

    /** Listeners are found by their position source, so moving only keeps the registration current. */
    public void move(ServerLevel level) {
        if (!level.gameEventListeners().contains(listener)) level.gameEventListeners().add(listener);
    }
}
