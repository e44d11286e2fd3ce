/*
 * Client screen for CompanionMenu. Each frame it draws the chrome through CompanionGuiChrome,
 * labels the mode button from the menu's synced sitting flag, and renders a mouse-following model
 * of the companion found by the menu's entity id. The model is skipped when that entity is not in
 * the client level. Clicking the button sends button id 0 to the server, where
 * CompanionMenu.clickMenuButton toggles sitting and updates the flag the label reads. Title and
 * inventory labels are not drawn.
 */
package talnetor.tinymemod.menu;

import talnetor.tinymemod.entity.CompanionEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

@Environment(EnvType.CLIENT)
public final class CompanionScreen extends AbstractContainerScreen<CompanionMenu> {
    /**
     * The label names the action a click would take: "Follow" while sitting, "Sit" otherwise.
     */
    private static final Component ORDER_SIT = text("Sit");
    private static final Component RESUME_FOLLOW = text("Follow");
    private static final Component ORDER_SIT_TOOLTIP = text("Tell TinyMeMod companion to sit");
    private static final Component RESUME_FOLLOW_TOOLTIP = text("Tell TinyMeMod companion to follow");
    private static final int PREVIEW_ENTITY_SCALE = 34;
    private static final float PREVIEW_ENTITY_Y_OFFSET = 0.0625F;

    public CompanionScreen(CompanionMenu menu, Inventory inventory, Component title) {
        super(
                menu,
                inventory,
                title,
                CompanionScreenLayout.GUI_WIDTH,
                CompanionScreenLayout.GUI_HEIGHT
        );
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The default background runs first so the chrome and preview are painted over it.
        super.extractBackground(g, mouseX, mouseY, partialTick);

        boolean sitting = menu.isSitting();
        CompanionGuiChrome.draw(
                g,
                leftPos,
                topPos,
                imageWidth,
                imageHeight,
                isModeButtonHovered(mouseX, mouseY),
                modeActionLabel(sitting)
        );
        extractCompanionPreview(g, mouseX, mouseY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (isModeButtonHovered(mouseX, mouseY)) {
            // The tooltip shows while the pointer is over the button, using the same hit test as
            // clicks.
            g.setTooltipForNextFrame(font, modeTooltipLabel(menu.isSitting()), mouseX, mouseY);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Title and inventory labels are intentionally not drawn.
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Any mouse button inside the button counts. The click is consumed even when no game mode
        // exists, so it never reaches slot handling underneath.
        if (CompanionScreenLayout.containsScreenPoint(CompanionScreenLayout.MODE_BUTTON, leftPos, topPos, click.x(), click.y())) {
            if (minecraft.gameMode != null) {
                // Id 0 is the only id CompanionMenu.clickMenuButton handles itself; the server
                // sends back the updated flag.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            }
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    private static Component modeActionLabel(boolean sitting) {
        return sitting ? RESUME_FOLLOW : ORDER_SIT;
    }

    private static Component modeTooltipLabel(boolean sitting) {
        return sitting ? RESUME_FOLLOW_TOOLTIP : ORDER_SIT_TOOLTIP;
    }

    private boolean isModeButtonHovered(int mouseX, int mouseY) {
        return CompanionScreenLayout.containsScreenPoint(CompanionScreenLayout.MODE_BUTTON, leftPos, topPos, mouseX, mouseY);
    }

    private void extractCompanionPreview(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        CompanionEntity entity = companionEntity();
        // The entity may be unloaded or out of tracking range on the client, in which case only
        // the black preview panel shows.
        if (entity == null) return;
        CompanionScreenLayout.Bounds preview = CompanionScreenLayout.PREVIEW;
        // The model is clipped to the preview box converted to screen coordinates, from leftPos +
        // x to leftPos + right.
        InventoryScreen.extractEntityInInventoryFollowsMouse(
                g,
                leftPos + preview.x(),
                topPos + preview.y(),
                leftPos + preview.right(),
                topPos + preview.bottom(),
                PREVIEW_ENTITY_SCALE,
                PREVIEW_ENTITY_Y_OFFSET,
                mouseX,
                mouseY,
                entity
        );
    }

    private CompanionEntity companionEntity() {
        if (minecraft.level == null) return null;
        Entity entity = minecraft.level.getEntity(menu.entityId());
        // Any other entity type under that id yields null, which disables the preview.
        return entity instanceof CompanionEntity companion ? companion : null;
    }

    private static Component text(String value) {
        return Component.literal(value);
    }
}
