// Stand-in for Minecraft's Bootstrap: fills the built-in registries before the mods load and any world is read.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;

import java.lang.invoke.MethodHandles;

public final class Bootstrap {
    private Bootstrap() {
    }

    /** The classes that hold the built-in items and entity types register them as they load. */
    public static void bootStrap() {
        try {
            MethodHandles.lookup().ensureInitialized(Items.class);
            MethodHandles.lookup().ensureInitialized(EntityType.class);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
