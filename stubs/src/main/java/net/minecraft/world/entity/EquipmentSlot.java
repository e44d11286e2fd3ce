// Stand-in for Minecraft's EquipmentSlot: only what TinyMeMod uses.
package net.minecraft.world.entity;

/**
 * Minecraft also has body and saddle slots, with their own types.
 */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, "mainhand"),
    OFFHAND(Type.HAND, "offhand"),
    FEET(Type.HUMANOID_ARMOR, "feet"),
    LEGS(Type.HUMANOID_ARMOR, "legs"),
    CHEST(Type.HUMANOID_ARMOR, "chest"),
    HEAD(Type.HUMANOID_ARMOR, "head");

    private final Type type;
    private final String name;

    EquipmentSlot(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() { return type; }
    public String getSerializedName() { return name; }
    public boolean isArmor() { return type == Type.HUMANOID_ARMOR; }

    public enum Type { HAND, HUMANOID_ARMOR }
}
