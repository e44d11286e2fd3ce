// Stand-in for Minecraft's Minecraft (the client): only what TinyMeMod uses; plays as a server player in one process.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    /** Host side: the gui-scaled window that screens are laid out in. */
    public static final int WINDOW_WIDTH = 320;
    public static final int WINDOW_HEIGHT = 240;
    private static final double PICK_RANGE = 3.0;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;
    public @Nullable Screen screen;
    private @Nullable ServerPlayer serverPlayer;
    private @Nullable EntityRenderDispatcher entityRenderDispatcher;

    public static Minecraft getInstance() { return INSTANCE; }

    /** Host side: the client joins the game as this server player, in the same process. */
    public void join(ServerPlayer player) {
        disconnect();
        serverPlayer = player;
        gameMode = new MultiPlayerGameMode(player);
        enterLevel();
    }

    /** Host side: the client leaves the game it plays. */
    public void disconnect() {
        serverPlayer = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        screen = null;
    }

    private void enterLevel() {
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer);
        level.addLocalPlayer(player);
    }

    public void setScreen(@Nullable Screen next) {
        screen = next;
        if (next != null) next.init(WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher();
        return entityRenderDispatcher;
    }

    /** Host side: the server opened a menu for a player, or closed it (null); the client shows it if it plays as them. */
    public void menuChanged(ServerPlayer from, @Nullable AbstractContainerMenu menu, @Nullable Component title) {
        if (from != serverPlayer) return;
        setScreen(menu == null ? null : MenuScreens.create(menu, from.getInventory(), title));
    }

    /** Host side: one client tick: the level follows the player, the crosshair target is found, the level tick ends. */
    public void tick() {
        if (serverPlayer == null) return;
        if (level.shown() != serverPlayer.level()) enterLevel();
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        hitResult = pick();
        ClientTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
    }

    /** What the crosshair is on: the nearest entity along the look within reach, else the block clip. */
    private HitResult pick() {
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 eye = serverPlayer.getEyePosition();
        BlockHitResult block = serverPlayer.level().clip(new ClipContext(eye, eye.add(look.scale(PICK_RANGE)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, serverPlayer));
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(serverPlayer.level(), serverPlayer, eye,
                block.getLocation(), new AABB(eye, block.getLocation()).inflate(1.0), target -> !target.isSpectator());
        return entity != null ? entity : block;
    }
}
