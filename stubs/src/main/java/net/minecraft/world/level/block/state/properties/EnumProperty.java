// Stand-in for Minecraft's EnumProperty: only what TinyMeMod uses.
package net.minecraft.world.level.block.state.properties;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name) {
        super(name);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name) {
        return new EnumProperty<>(name);
    }
}
