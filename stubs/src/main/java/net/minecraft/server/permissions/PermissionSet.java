// Stand-in for Minecraft's PermissionSet: only what TinyMeMod uses; the command level a source holds.
package net.minecraft.server.permissions;

public record PermissionSet(PermissionLevel level) {
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel needed && level.compareTo(needed.level()) >= 0;
    }
}
