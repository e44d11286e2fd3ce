// Stand-in for Minecraft's InventoryScreen: only what TinyMeMod uses; an entity preview painted flat.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private static final int SILHOUETTE = 0xFFB4B4B4;

    private InventoryScreen() {
    }

    /** The host draws no models: the entity shows as its box, scaled and centred in the area. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2,
            int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        int halfWidth = Math.round(entity.getBbWidth() * scale / 2.0F);
        int height = Math.round(entity.getBbHeight() * scale);
        int centerX = (x1 + x2) / 2;
        int top = (y1 + y2 - height) / 2 + Math.round(yOffset * scale);
        g.fill(centerX - halfWidth, top, centerX + halfWidth, top + height, SILHOUETTE);
    }
}
