// Stand-in for Minecraft's Screen: only what TinyMeMod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static final int DIMMED_WORLD = 0xC0101010;
    protected final Minecraft minecraft;
    protected final Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** Lays the screen out in a window of this gui-scaled size. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    /** Paints the screen for this frame. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractBackground(g, mouseX, mouseY, partialTick);
    }

    /** Dims the world behind the screen. */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, DIMMED_WORLD);
    }

    /** A click that no part of the screen takes. */
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        return false;
    }
}
