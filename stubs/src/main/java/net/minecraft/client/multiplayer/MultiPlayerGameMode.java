// Stand-in for Minecraft's MultiPlayerGameMode: only what TinyMeMod uses; the client's actions reach its server player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final ServerPlayer player;

    /** Host side: the actions of the client that plays as this server player, in the same process. */
    public MultiPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** A click on a menu's button: the server's open menu with that id handles it and sends its data back. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.clickMenuButton(player, buttonId)) {
            menu.broadcastChanges();
        }
    }

    /** A click on a menu's slot: the server's open menu with that id handles it. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != null && menu.containerId == containerId) menu.clicked(slotId, button, type, player);
    }
}
