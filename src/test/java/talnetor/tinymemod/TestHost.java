package talnetor.tinymemod;

import talnetor.tinymemod.entity.CompanionEntity;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Loads the mod and its client part once into a game folder, as the start does, and makes servers for the tests. */
public final class TestHost {
    public static final Path GAME_DIR;

    static {
        try {
            // Made once per JVM; every world folder is created inside it.
            GAME_DIR = Files.createTempDirectory("tinymemod-game");
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // The game bootstrap runs before the mod loader loads from GAME_DIR.
        Bootstrap.bootStrap();
        FabricLoaderImpl.INSTANCE.load(GAME_DIR, true);
    }

    private TestHost() {
    }

    /** A fresh server with its own world folder; the client has left any earlier game. */
    public static MinecraftServer server() {
        // Drops the client's link to the previous test's game.
        Minecraft.getInstance().disconnect();
        try {
            // Seed 7 is also used wherever a test opens the same folder again.
            return new MinecraftServer(Files.createTempDirectory(GAME_DIR, "world"), 7L);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static ServerPlayer join(MinecraftServer server, String name, double x, double z) {
        // Game-master permission lets the summon command run; a player with ALL is refused it.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name, PermissionLevel.GAMEMASTERS);
        player.snapTo(x, 64.0, z, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Joins a player whom the client plays as. */
    public static ServerPlayer joinWithClient(MinecraftServer server, String name, double x, double z) {
        ServerPlayer player = join(server, name, x, z);
        Minecraft.getInstance().join(player);
        return player;
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // One server tick, then one client tick.
            server.tickServer();
            Minecraft.getInstance().tick();
        }
    }

    /** Ticks until the condition holds, at most the given ticks; answers whether it came to hold. */
    public static boolean tickUntil(MinecraftServer server, int ticks, BooleanSupplier condition) {
        // The condition is checked before each tick, so one that already holds costs no tick.
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) tick(server, 1);
        return condition.getAsBoolean();
    }

    /** The owner's {@code /tinymemod summon <level>}: the companion it makes at the owner. */
    public static CompanionEntity summon(MinecraftServer server, ServerPlayer owner, int level) {
        server.getCommands().performPrefixedCommand(owner.createCommandSourceStack(), "tinymemod summon " + level);
        // Summon places the companion at the owner, so it is found in the owner's box; the last
        // one listed is taken.
        return server.overworld().getEntitiesOfClass(CompanionEntity.class, owner.getBoundingBox(),
                CompanionEntity::isAlive).getLast();
    }

    /** A zombie standing at the given place. */
    public static Zombie zombie(ServerLevel level, double x, double z) {
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        // Yaw 90 and pitch 0.
        zombie.snapTo(x, 64.0, z, 90.0F, 0.0F);
        level.addFreshEntity(zombie);
        return zombie;
    }
}
