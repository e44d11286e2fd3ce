// Stand-in for Minecraft's Enchantment: only what TinyMeMod uses.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
