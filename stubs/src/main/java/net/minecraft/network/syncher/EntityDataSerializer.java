// Stand-in for Minecraft's EntityDataSerializer: only what TinyMeMod uses; names a value type.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    EntityDataSerializer() {
    }
}
