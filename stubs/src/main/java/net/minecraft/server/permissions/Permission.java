// Stand-in for Minecraft's Permission: only what TinyMeMod uses.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
