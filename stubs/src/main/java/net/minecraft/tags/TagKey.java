// Stand-in for Minecraft's TagKey: only what TinyMeMod uses; a tag is the set of its members.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class TagKey<T> {
    private final Identifier location;
    private final Set<T> members = Collections.newSetFromMap(new IdentityHashMap<>());

    private TagKey(Identifier location) {
        this.location = location;
    }

    public static <T> TagKey<T> create(String path) {
        return new TagKey<>(Identifier.withDefaultNamespace(path));
    }

    /** Host side: puts a value into the tag. */
    @SafeVarargs
    public final TagKey<T> add(T... values) {
        // Set in code here; Minecraft fills tags from data packs.
        Collections.addAll(members, values);
        return this;
    }

    public boolean contains(T value) { return members.contains(value); }

    @Override
    public String toString() { return "#" + location; }
}
