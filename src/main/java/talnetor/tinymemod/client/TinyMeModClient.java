/*
 * Sets up the client side. After each client level tick it advances visual effects for every
 * companion in that level's rendered entity list, then it registers the companion renderer and the
 * screen factory for the companion menu type.
 */
package talnetor.tinymemod.client;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.menu.CompanionMenu;
import talnetor.tinymemod.menu.CompanionScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;

/**
 * Client entry point. Ticks companion visual effects and registers the
 * companion's renderer and menu screen.
 */
public final class TinyMeModClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_LEVEL_TICK.register(level -> {
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof CompanionEntity companion) {
                    // Advance client-side visual effects for every rendered companion.
                    VisualEffects.tick(companion);
                }
            }
        });
        registerClientSurfaces();
    }

    private static void registerClientSurfaces() {
        EntityRenderers.register(CompanionEntity.TYPE, CompanionRenderer::new);
        registerCompanionMenuScreen();
    }

    private static void registerCompanionMenuScreen() {
        // Binds the menu type to a factory, so each time that menu is opened the client builds a
        // new CompanionScreen from the menu, inventory and title.
        MenuScreens.register(
                CompanionMenu.type(),
                (menu, inventory, title) -> new CompanionScreen(menu, inventory, title));
    }
}
