// Stand-in for Minecraft's AbstractContainerScreen: only what TinyMeMod uses; a menu's panel centred in the window.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        extractLabels(g, mouseX, mouseY);
    }

    /** A left click on a slot picks up or places a stack there through the client's game mode. */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        for (Slot slot : menu.slots) {
            double x = click.x() - leftPos - slot.x;
            double y = click.y() - topPos - slot.y;
            if (click.button() == 0 && x >= 0 && x < 16 && y >= 0 && y < 16) {
                minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slot.index, 0, ClickType.PICKUP);
                return true;
            }
        }
        return super.mouseClicked(click, doubled);
    }

    /** The panel's labels; no screen in the host keeps the default ones. */
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }
}
