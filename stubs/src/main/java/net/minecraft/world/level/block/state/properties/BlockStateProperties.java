// Stand-in for Minecraft's BlockStateProperties: only what TinyMeMod uses.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing");

    private BlockStateProperties() {
    }
}
