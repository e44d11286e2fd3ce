// Stand-in for Minecraft's Commands: only what TinyMeMod uses; the server's Brigadier dispatcher.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { },
                CommandSelection.DEDICATED);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line; a parse or run error is sent to the source as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        // Only syntax errors become failures here, and any other exception from a command
        // propagates; the game reports any exception as a failed command.
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getMessage()));
        }
    }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
