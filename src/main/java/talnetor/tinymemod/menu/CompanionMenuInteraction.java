/*
 * Opens the companion menu for its owner, returning FAIL when the entity or player is null or the
 * player is not the owner. The provider sends the entity id to the client, where it builds the
 * client-side menu and lets the screen find the entity for its preview. The server-side menu wraps
 * the entity itself.
 */
package talnetor.tinymemod.menu;

import talnetor.tinymemod.entity.CompanionEntity;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Owner-only opening of the companion inventory menu. */
public final class CompanionMenuInteraction {
    private CompanionMenuInteraction() {
    }

    public static InteractionResult openOwnerMenu(CompanionEntity entity, Player player) {
        if (entity == null || player == null || !entity.isOwner(player)) return InteractionResult.FAIL;
        if (player.isUsingItem()) {
            player.stopUsingItem();
        }
        player.openMenu(new ExtendedMenuProvider<Integer>() {
            @Override
            public Integer getScreenOpeningData(ServerPlayer serverPlayerEntity) {
                // Encoded with the INT codec given to the menu type in CompanionMenu.register.
                return entity.getId();
            }

            @Override
            public Component getDisplayName() {
                // CompanionScreen's extractLabels draws nothing, so this title does not appear on
                // the screen.
                return Component.literal("Companion");
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player playerEntity) {
                return new CompanionMenu(syncId, playerInventory, entity);
            }
        });
        return InteractionResult.SUCCESS;
    }
}
