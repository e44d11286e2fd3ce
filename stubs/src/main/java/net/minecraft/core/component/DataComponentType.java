// Stand-in for Minecraft's DataComponentType: only what TinyMeMod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import org.jetbrains.annotations.Nullable;

public final class DataComponentType<T> {
    private final String name;
    private final @Nullable Codec<T> codec;

    DataComponentType(String name, @Nullable Codec<T> codec) {
        this.name = name;
        this.codec = codec;
    }

    public String name() { return name; }

    /** The codec that saves this component with a stack, or null when it only comes from the item. */
    public @Nullable Codec<T> codec() { return codec; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
