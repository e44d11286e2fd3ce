// Stand-in for Minecraft's BuiltInRegistries: only what TinyMeMod uses.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;

/**
 * Unlike Minecraft, ITEM and ENTITY_TYPE lack default values.
 */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<MenuType<?>> MENU = new Registry<>();

    private BuiltInRegistries() {
    }
}
