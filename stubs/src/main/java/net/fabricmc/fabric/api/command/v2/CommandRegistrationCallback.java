// Stand-in for Fabric API's CommandRegistrationCallback: only what TinyMeMod uses.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, registry, environment) -> {
        for (CommandRegistrationCallback listener : listeners) listener.register(dispatcher, registry, environment);
    });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registry,
            Commands.CommandSelection environment);
}
