// Stand-in for Minecraft's ServerPlayer: only what TinyMeMod uses.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.UUID;

public class ServerPlayer extends Player {
    private final PermissionLevel permissionLevel;
    private int containerCounter;
    private @Nullable AbstractContainerMenu clientMenu;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, PermissionLevel permissionLevel) {
        super(level, name);
        this.permissionLevel = permissionLevel;
        setUUID(uuidOf(name));
    }

    /** The offline-mode UUID of a player name, so a player keeps its UUID across restarts. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    /** A player keeps its object when it changes level: it leaves the old level's list for the new one. */
    @Override
    protected ServerPlayer leaveFor(ServerLevel target) {
        level().entityRemoved(this);
        setLevel(target);
        return this;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, new PermissionSet(permissionLevel));
    }

    /**
     * Opens the provider's menu: the server menu becomes the container menu, and the player's client makes its own
     * menu through the menu type from the opening data (and shows its screen); the server menu's data slots are copied
     * to it.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        Object openingData = provider instanceof ExtendedMenuProvider<?> extended ? extended.getScreenOpeningData(this) : null;
        containerMenu = menu;
        // The client menu is built in-process, where Minecraft sends the client an open-screen
        // packet.
        clientMenu = menu.getType().create(containerCounter, getInventory(), openingData);
        menu.setRemote(clientMenu);
        Minecraft.getInstance().menuChanged(this, clientMenu, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    /** Host side: the menu that this player's client made when the server menu opened. */
    public @Nullable AbstractContainerMenu clientMenu() { return clientMenu; }

    @Override
    public void closeContainer() {
        if (containerMenu != null) containerMenu.setRemote(null);
        super.closeContainer();
        clientMenu = null;
        // Tells the client directly, where Minecraft sends a close-container packet.
        Minecraft.getInstance().menuChanged(this, null, null);
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) containerMenu.broadcastChanges();
    }
}
