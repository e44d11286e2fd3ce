// Stand-in for Minecraft's CommandSourceStack: only what TinyMeMod uses; prints its feedback to the console.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import org.jetbrains.annotations.Nullable;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final @Nullable ServerPlayer player;
    private final PermissionSet permissions;

    public CommandSourceStack(@Nullable ServerPlayer player, PermissionSet permissions) {
        this.player = player;
        this.permissions = permissions;
    }

    public PermissionSet permissions() { return permissions; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * This stub only prints the message and ignores broadcastToOps; the game sends it to the
     * source and, when asked, to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        System.out.println(message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println(message.getString());
    }
}
