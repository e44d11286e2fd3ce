// Stand-in for Minecraft's GameEventTags: only what TinyMeMod uses.
package net.minecraft.tags;

import net.minecraft.world.level.gameevent.GameEvent;

public final class GameEventTags {
    /**
     * Minecraft's vibrations tag lists many more events.
     */
    public static final TagKey<GameEvent> VIBRATIONS = TagKey.<GameEvent>create("vibrations").add(
            GameEvent.STEP.value(), GameEvent.ENTITY_DAMAGE.value(), GameEvent.BLOCK_OPEN.value(),
            GameEvent.BLOCK_CLOSE.value());

    private GameEventTags() {
    }
}
