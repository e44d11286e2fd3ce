// Stand-in for Minecraft's BlockSetType: only what TinyMeMod uses.
package net.minecraft.world.level.block;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType IRON = new BlockSetType("iron", false);
}
