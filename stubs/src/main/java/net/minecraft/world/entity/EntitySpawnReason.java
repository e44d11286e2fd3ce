// Stand-in for Minecraft's EntitySpawnReason: only what TinyMeMod uses.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, COMMAND, LOAD, DIMENSION_TRAVEL, SPAWN_ITEM_USE, TRIGGERED }
