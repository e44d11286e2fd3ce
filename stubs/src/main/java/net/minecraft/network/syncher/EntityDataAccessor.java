// Stand-in for Minecraft's EntityDataAccessor: only what TinyMeMod uses.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
