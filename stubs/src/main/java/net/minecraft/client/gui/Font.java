// Stand-in for Minecraft's Font: only what TinyMeMod uses; text is measured and painted in a small system face.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import java.awt.font.FontRenderContext;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font face = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);

    public int width(Component text) {
        return (int) Math.ceil(face.getStringBounds(text.getString(), new FontRenderContext(null, false, false)).getWidth());
    }

    /** Host side: the face that text is painted in. */
    public java.awt.Font face() { return face; }
}
