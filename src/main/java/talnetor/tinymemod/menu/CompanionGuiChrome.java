/*
 * Paints the companion screen's background on the client using plain fills: a bevelled outer
 * panel, a framed black preview area, sunken slot wells and a two-state button with centred text.
 * Every shape is given in GUI-relative coordinates and shifted by left/top inside the single rect
 * helper, so the layout constants from CompanionScreenLayout and CompanionMenuSlots do not depend
 * on screen position. Later fills paint over earlier ones, so the call order inside each method
 * decides which colour ends up on overlapping pixels.
 */
package talnetor.tinymemod.menu;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
final class CompanionGuiChrome {
    /**
     * Colours are packed ARGB with alpha 0xFF, so each fill fully covers whatever was drawn
     * beneath it.
     */
    private static final int OUTLINE = 0xFF171717;
    private static final int PANEL_SHADOW = 0xFF3F3F3F;
    private static final int PANEL_FACE = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFE0E0E0;
    private static final int PANEL_BEVEL = 0xFF8A8A8A;
    private static final int PANEL_SOFT = 0xFFD4D4D4;
    private static final int PREVIEW_BLACK = 0xFF050505;
    private static final int SLOT_FILL = 0xFF808080;
    private static final int SLOT_LOW = 0xFF666666;
    private static final int SLOT_DARK = 0xFF3A3A3A;
    private static final int BUTTON_FACE = 0xFF6E6E6E;
    private static final int BUTTON_HOVER = 0xFF7C7C7C;
    private static final int BUTTON_TEXT = 0xFFFFFFFF;

    private CompanionGuiChrome() {
    }

    /**
     * The panel must be drawn first because every later well and the button paint over its face.
     * The button comes last so its text lands on top.
     */
    static void draw(
            GuiGraphicsExtractor g,
            int left,
            int top,
            int width,
            int height,
            boolean buttonHovered,
            Component buttonText
    ) {
        panel(g, left, top, width, height);
        previewPanel(g, left, top);
        equipmentSlots(g, left, top);
        storageSlots(g, left, top);
        actionSlots(g, left, top);
        playerSlots(g, left, top);
        modeButton(g, left, top, CompanionScreenLayout.MODE_BUTTON, buttonHovered, buttonText);
    }

    private static void panel(GuiGraphicsExtractor g, int left, int top, int width, int height) {
        // The face is filled first and inset by one pixel; the outline and bevel rings that follow
        // overwrite its outer pixels.
        rect(g, left, top, 1, 1, width - 2, height - 2, PANEL_FACE);

        // One-pixel outline on all four edges. For a width of 176, the right edge column is x 175.
        rect(g, left, top, 0, 0, width, 1, OUTLINE);
        rect(g, left, top, 0, 0, 1, height, OUTLINE);
        rect(g, left, top, 0, height - 1, width, 1, OUTLINE);
        rect(g, left, top, width - 1, 0, 1, height, OUTLINE);

        // Light on top and left with shadow on bottom and right gives a raised look. The shadow
        // lines come second, so the two corners where they cross the light lines end up
        // shadow-coloured.
        rect(g, left, top, 1, 1, width - 2, 1, PANEL_LIGHT);
        rect(g, left, top, 1, 1, 1, height - 2, PANEL_LIGHT);
        rect(g, left, top, 1, height - 2, width - 2, 1, PANEL_SHADOW);
        rect(g, left, top, width - 2, 1, 1, height - 2, PANEL_SHADOW);

        // A second, softer ring sits one pixel further in with the same light/dark split.
        rect(g, left, top, 2, 2, width - 4, 1, PANEL_SOFT);
        rect(g, left, top, 2, 2, 1, height - 4, PANEL_SOFT);
        rect(g, left, top, 2, height - 3, width - 4, 1, PANEL_BEVEL);
        rect(g, left, top, width - 3, 2, 1, height - 4, PANEL_BEVEL);
    }

    private static void previewPanel(GuiGraphicsExtractor g, int left, int top) {
        CompanionScreenLayout.Bounds preview = CompanionScreenLayout.PREVIEW;
        // A two-pixel frame: the light rectangle is painted largest, the shadow rectangle one
        // pixel smaller covers its inner part, and the black fill covers the rest. The result is a
        // light outer ring and a shadow inner ring.
        rect(g, left, top, preview.x() - 2, preview.y() - 2, preview.width() + 4, preview.height() + 4, PANEL_LIGHT);
        rect(g, left, top, preview.x() - 1, preview.y() - 1, preview.width() + 2, preview.height() + 2, PANEL_SHADOW);
        rect(g, left, top, preview, PREVIEW_BLACK);
    }

    private static void equipmentSlots(GuiGraphicsExtractor g, int left, int top) {
        slotWell(g, left, top, CompanionMenuSlots.EQUIPMENT_ARMOR_X, CompanionMenuSlots.EQUIPMENT_HEAD_Y);
        slotWell(g, left, top, CompanionMenuSlots.EQUIPMENT_ARMOR_X, CompanionMenuSlots.EQUIPMENT_CHEST_Y);
        slotWell(g, left, top, CompanionMenuSlots.EQUIPMENT_ARMOR_X, CompanionMenuSlots.EQUIPMENT_LEGS_Y);
        slotWell(g, left, top, CompanionMenuSlots.EQUIPMENT_ARMOR_X, CompanionMenuSlots.EQUIPMENT_BOOTS_Y);
    }

    private static void storageSlots(GuiGraphicsExtractor g, int left, int top) {
        slotGrid(g, left, top, CompanionMenuSlots.STORAGE_X, CompanionMenuSlots.STORAGE_Y, 3, 3);
    }

    private static void actionSlots(GuiGraphicsExtractor g, int left, int top) {
        slotWell(g, left, top, CompanionMenuSlots.EQUIPMENT_WEAPON_X, CompanionMenuSlots.EQUIPMENT_WEAPON_Y);
        slotWell(g, left, top, CompanionMenuSlots.EQUIPMENT_SHIELD_X, CompanionMenuSlots.EQUIPMENT_SHIELD_Y);
    }

    private static void playerSlots(GuiGraphicsExtractor g, int left, int top) {
        slotGrid(g, left, top, CompanionMenuSlots.PLAYER_X, CompanionMenuSlots.PLAYER_MAIN_Y, 9, 3);
        slotGrid(g, left, top, CompanionMenuSlots.PLAYER_X, CompanionMenuSlots.PLAYER_HOTBAR_Y, 9, 1);
    }

    /**
     * Row-major grid of wells spaced by SLOT_STEP, matching how CompanionMenuSlots places real
     * slots so items sit inside the wells. For example, col 2 of row 1 lands at startX +
     * 2*SLOT_STEP, startY + SLOT_STEP.
     */
    private static void slotGrid(GuiGraphicsExtractor g, int left, int top, int startX, int startY, int cols, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                slotWell(g, left, top, startX + col * CompanionScreenLayout.SLOT_STEP,
                        startY + row * CompanionScreenLayout.SLOT_STEP);
            }
        }
    }

    /**
     * Lit the opposite way to the panel, dark on top and left and light on bottom and right, so
     * the well looks sunken. The hitbox fill is painted after the lower fill so the item area
     * reads as a lighter square.
     */
    private static void slotWell(GuiGraphicsExtractor g, int left, int top, int slotX, int slotY) {
        CompanionScreenLayout.Bounds frame = CompanionScreenLayout.slotFrame(slotX, slotY);
        CompanionScreenLayout.Bounds hitbox = CompanionScreenLayout.slotHitbox(slotX, slotY);

        rect(g, left, top, frame, SLOT_DARK);
        rect(g, left, top, frame.x() + 1, frame.y() + 1, frame.width() - 2, frame.height() - 2, SLOT_LOW);
        rect(g, left, top, hitbox, SLOT_FILL);
        // The dark top and left edges are redrawn after the hitbox fill so they stay visible
        // wherever the hitbox overlaps the frame.
        rect(g, left, top, frame.x(), frame.y(), frame.width(), 1, SLOT_DARK);
        rect(g, left, top, frame.x(), frame.y(), 1, frame.height(), SLOT_DARK);
        // The light bottom edge starts at x+1 so the bottom-left corner pixel keeps the dark edge
        // colour. Likewise, the right edge starts at y+1 so the top-right corner stays dark.
        rect(g, left, top, frame.x() + 1, frame.bottom() - 1, frame.width() - 1, 1, PANEL_LIGHT);
        rect(g, left, top, frame.right() - 1, frame.y() + 1, 1, frame.height() - 1, PANEL_LIGHT);
    }

    private static void modeButton(
            GuiGraphicsExtractor g,
            int left,
            int top,
            CompanionScreenLayout.Bounds bounds,
            boolean hovered,
            Component text
    ) {
        // Only the inner face colour changes on hover; the outline, light ring and shadow line
        // stay the same.
        int face = hovered ? BUTTON_HOVER : BUTTON_FACE;
        rect(g, left, top, bounds, OUTLINE);
        rect(g, left, top, bounds.x() + 1, bounds.y() + 1, bounds.width() - 2, bounds.height() - 2, PANEL_LIGHT);
        rect(g, left, top, bounds.x() + 2, bounds.y() + 2, bounds.width() - 4, bounds.height() - 4, face);
        // A one-pixel shadow line just above the bottom light ring gives the face some depth.
        rect(g, left, top, bounds.x() + 2, bounds.bottom() - 3, bounds.width() - 4, 1, PANEL_SHADOW);

        // The vertical offset treats the text as 8 pixels tall. For example, a 20-pixel-high
        // button puts the text at y + (20 - 8) / 2 = y + 6.
        g.centeredText(
                Minecraft.getInstance().font,
                text,
                left + bounds.centerX(),
                top + bounds.y() + (bounds.height() - 8) / 2,
                BUTTON_TEXT
        );
    }

    private static void rect(GuiGraphicsExtractor g, int left, int top, CompanionScreenLayout.Bounds bounds, int color) {
        rect(g, left, top, bounds.x(), bounds.y(), bounds.width(), bounds.height(), color);
    }

    private static void rect(
            GuiGraphicsExtractor g,
            int left,
            int top,
            int x,
            int y,
            int width,
            int height,
            int color
    ) {
        // Math.max clamps zero or negative sizes to one pixel, so a call computed as width - 2 on
        // a one-pixel-wide box still fills one column instead of nothing.
        g.fill(left + x, top + y, left + x + Math.max(1, width), top + y + Math.max(1, height), color);
    }
}
