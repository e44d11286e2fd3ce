// Stand-in for Minecraft's ClickType: only what TinyMeMod uses.
package net.minecraft.world.inventory;

public enum ClickType { PICKUP, QUICK_MOVE }
