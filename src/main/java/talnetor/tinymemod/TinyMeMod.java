/*
 * Sets the mod up when Fabric loads it. It reads the tuning config first, then runs the register
 * hooks of the companion entity, its menu and two runtime classes, and finally adds an
 * operator-only summon command. The command spawns a companion at the running player's position,
 * gives it starter gear and the requested progress level, adds it to the world and binds it to
 * that player. It reports success or failure back to the command source. LOGGER is shared with the
 * config loader for its warnings.
 */
package talnetor.tinymemod;

import talnetor.tinymemod.entity.CompanionEntity;
import talnetor.tinymemod.menu.CompanionMenu;
import talnetor.tinymemod.runtime.CrossDimensionRescue;
import talnetor.tinymemod.runtime.PerceptionEvents;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.EntitySpawnReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point: loads the config, registers the companion, its menu and
 * runtime hooks, and the {@code /tinymemod summon} command.
 */
public final class TinyMeMod implements ModInitializer {

    public static final String MOD_ID = "tinymemod";
    /**
     * Persistent-data namespace for saved fields.
     */
    public static final String DATA_NAMESPACE = "tinyme";
    public static final Logger LOGGER = LoggerFactory.getLogger("TinyMeMod");

    @Override
    public void onInitialize() {
        // Loading first means any code reached through the register calls that reads ModConfig.get
        // sees the file's values rather than the built-in defaults.
        ModConfig.load();
        CompanionEntity.register();
        CompanionMenu.register();
        CrossDimensionRescue.register();
        PerceptionEvents.register();
        registerCommands();
    }

    private static void registerCommands() {
        // The node is gated at gamemaster permission level, and Brigadier rejects a level outside
        // 0..10 with a parse error before the executor runs.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                Commands.literal("tinymemod")
                        .requires(source -> source.permissions().hasPermission(
                                new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS)))
                        .then(Commands.literal("summon")
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, 10))
                                        .executes(context -> {
                                            // Throws a command exception when the source is not a
                                            // player, such as the server console, so the command
                                            // fails before any entity is created.
                                            ServerPlayer owner = context.getSource()
                                                    .getPlayerOrException();
                                            int requestedLevel = IntegerArgumentType.getInteger(
                                                    context, "level");
                                            ServerLevel level = owner.level();
                                            CompanionEntity companion =
                                                    CompanionEntity.TYPE.create(
                                                            level,
                                                            EntitySpawnReason.COMMAND);
                                            if (companion == null) {
                                                context.getSource().sendFailure(
                                                        Component.literal(
                                                                "Failed to create TinyMeMod companion"));
                                                return 0;
                                            }
                                            // Placed at the owner's exact position, facing the
                                            // owner's yaw with zero pitch, before it joins the
                                            // level.
                                            companion.snapTo(
                                                    owner.getX(),
                                                    owner.getY(),
                                                    owner.getZ(),
                                                    owner.getYRot(),
                                                    0.0F);
                                            companion.ensureStarterGear();
                                            // Progress is set to the requested level with both
                                            // other values zero, and attributes are applied from
                                            // it before the entity joins the world.
                                            companion.state().setProgress(
                                                    requestedLevel,
                                                    0,
                                                    0);
                                            companion.applyProgressAttributes();
                                            // Short-circuit evaluation means bindOwner runs only
                                            // after addFreshEntity succeeds; if either fails the
                                            // entity is discarded, which also removes one already
                                            // added but not bound.
                                            if (!level.addFreshEntity(companion)
                                                    || !companion.bindOwner(owner)) {
                                                companion.discard();
                                                context.getSource().sendFailure(
                                                        Component.literal(
                                                                "Failed to summon TinyMeMod companion"));
                                                return 0;
                                            }
                                            // Filled after the attributes are applied so health
                                            // matches the maximum from the chosen progress level.
                                            companion.setHealth(companion.getMaxHealth());
                                            // The true flag also broadcasts the message to other
                                            // operators; returning 1 reports one successful
                                            // execution.
                                            context.getSource().sendSuccess(() -> Component.literal(
                                                            "Summoned TinyMeMod companion at level "
                                                                    + requestedLevel),
                                                    true);
                                            return 1;
                                        })))));
    }
}
