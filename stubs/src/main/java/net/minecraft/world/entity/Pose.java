// Stand-in for Minecraft's Pose: only what TinyMeMod uses.
package net.minecraft.world.entity;

public enum Pose { STANDING, SITTING, SWIMMING, CROUCHING, SLEEPING, DYING }
