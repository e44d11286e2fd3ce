// Stand-in for Minecraft's DataFixTypes: only what TinyMeMod uses.
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, SAVED_DATA_COMMAND_STORAGE }
