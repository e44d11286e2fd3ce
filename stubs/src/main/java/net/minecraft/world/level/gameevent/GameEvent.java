// Stand-in for Minecraft's GameEvent: only what TinyMeMod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class GameEvent {
    public static final Holder<GameEvent> STEP = register("step");
    public static final Holder<GameEvent> ENTITY_DAMAGE = register("entity_damage");
    public static final Holder<GameEvent> BLOCK_OPEN = register("block_open");
    public static final Holder<GameEvent> BLOCK_CLOSE = register("block_close");

    /**
     * Events here carry no notification radius, unlike Minecraft's registered game events, which
     * each have one.
     */
    private static Holder<GameEvent> register(String name) {
        return Holder.of(Identifier.withDefaultNamespace(name), new GameEvent());
    }

    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity source) {
            return new Context(source, null);
        }
    }
}
