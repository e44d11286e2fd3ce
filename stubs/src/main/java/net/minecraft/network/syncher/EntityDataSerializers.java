// Stand-in for Minecraft's EntityDataSerializers: only what TinyMeMod uses.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>();

    private EntityDataSerializers() {
    }
}
