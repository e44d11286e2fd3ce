// Stand-in for Minecraft's HumanoidArm: only what TinyMeMod uses.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
