// Stand-in for Minecraft's SpawnPlacementTypes: only what TinyMeMod uses.
package net.minecraft.world.entity;

public enum SpawnPlacementTypes { ON_GROUND, IN_WATER, NO_RESTRICTIONS }
