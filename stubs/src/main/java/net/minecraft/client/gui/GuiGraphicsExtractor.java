// Stand-in for Minecraft's GuiGraphicsExtractor: only what TinyMeMod uses; fills and text painted into an image.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {
    private static final int TOOLTIP_BACKGROUND = 0xF0100010;
    private static final int TOOLTIP_TEXT = 0xFFFFFFFF;
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final List<String> paintedText = new ArrayList<>();
    private @Nullable Runnable tooltip;

    /** Host side: paints into the image, one pixel per gui unit. */
    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
        this.graphics = image.createGraphics();
    }

    /** Fills the rectangle between the corners with an ARGB colour. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    private void text(Font font, Component text, int x, int y, int color) {
        graphics.setFont(font.face());
        graphics.setColor(new Color(color, true));
        graphics.drawString(text.getString(), x, y + font.lineHeight - 1);
        paintedText.add(text.getString());
    }

    /** A tooltip beside the mouse, on its left when it would leave the window on the right. */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        tooltip = () -> {
            int left = x + 12 + font.width(text) + 3 > image.getWidth() ? Math.max(4, x - 12 - font.width(text)) : x + 12;
            int top = y - 12;
            fill(left - 3, top - 3, left + font.width(text) + 3, top + font.lineHeight + 2, TOOLTIP_BACKGROUND);
            text(font, text, left, top, TOOLTIP_TEXT);
        };
    }

    /** Host side: ends the frame by painting the tooltip set for it on top. */
    public void extractDeferredElements() {
        if (tooltip != null) tooltip.run();
        tooltip = null;
    }

    /** Host side: the text painted in this frame so far, in order. */
    public List<String> paintedText() { return List.copyOf(paintedText); }
}
