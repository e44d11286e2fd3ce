// Stand-in for Minecraft's MobCategory: only what TinyMeMod uses.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, MISC }
