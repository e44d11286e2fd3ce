// Stand-in for Minecraft's Holder: only what TinyMeMod uses; a named value.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class Holder<T> {
    private final Identifier id;
    private final T value;

    private Holder(Identifier id, T value) {
        this.id = id;
        this.value = value;
    }

    public static <T> Holder<T> of(Identifier id, T value) {
        return new Holder<>(id, value);
    }

    public T value() { return value; }
    public boolean is(TagKey<T> tag) { return tag.contains(value); }
    /**
     * This matches any key with this identifier; Minecraft's holder compares the whole key,
     * registry included.
     */
    public boolean is(ResourceKey<T> key) { return key.identifier().equals(id); }
    public String getRegisteredName() { return id.toString(); }

    @Override
    public String toString() { return "Holder[" + id + "]"; }
}
