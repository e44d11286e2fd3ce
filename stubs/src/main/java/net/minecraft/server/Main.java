// Stand-in for Minecraft's server Main: makes a game folder with a flat overworld and nether, loads the mods with their
// client parts, joins one player with game-master permission whom the client plays as, runs each line of standard input
// as that player's command and ticks the server and the client 20 times.
package net.minecraft.server;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        Files.createDirectories(gameDir);
        Bootstrap.bootStrap();
        FabricLoaderImpl.INSTANCE.load(gameDir, true);
        MinecraftServer server = new MinecraftServer(gameDir, 1L);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), "Player", PermissionLevel.GAMEMASTERS);
        player.snapTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        server.getPlayerList().placeNewPlayer(player);
        Minecraft.getInstance().join(player);
        System.out.println("Player joined the game; type commands, one per line");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) continue;
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.trim());
            for (int tick = 0; tick < 20; tick++) {
                server.tickServer();
                Minecraft.getInstance().tick();
            }
        }
        server.stop();
    }
}
