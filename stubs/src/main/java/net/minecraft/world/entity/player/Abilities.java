// Stand-in for Minecraft's Abilities: only what TinyMeMod uses.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}
