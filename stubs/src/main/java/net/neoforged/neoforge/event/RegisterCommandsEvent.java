// Stand-in for NeoForge's RegisterCommandsEvent (the loader cannot be had here): mods add their commands.
package net.neoforged.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final Commands.CommandSelection environment;

    /**
     * Takes no command build context; NeoForge's constructor also takes one, read by
     * getBuildContext.
     */
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher,
            Commands.CommandSelection environment) {
        this.dispatcher = dispatcher;
        this.environment = environment;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public Commands.CommandSelection getCommandSelection() { return environment; }
}
