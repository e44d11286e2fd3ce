// Stand-in for Minecraft's PermissionLevel: only what TinyMeMod uses.
package net.minecraft.server.permissions;

public enum PermissionLevel { ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS }
