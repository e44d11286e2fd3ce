// Stand-in for Minecraft's MenuType: only what TinyMeMod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import org.jetbrains.annotations.Nullable;

public abstract class MenuType<T extends AbstractContainerMenu> {
    /** The client's own menu, made from the id and the opening data the server sent. */
    public abstract T create(int syncId, Inventory inventory, @Nullable Object openingData);
}
