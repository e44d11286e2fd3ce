// Stand-in for Minecraft's PathType: only what TinyMeMod uses.
package net.minecraft.world.level.pathfinder;

public enum PathType { BLOCKED, OPEN, WALKABLE, WATER, LAVA, DOOR_WOOD_CLOSED, DOOR_OPEN }
